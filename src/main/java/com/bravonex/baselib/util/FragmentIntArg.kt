/*
 * Delegates a fragment Int property to its arguments Bundle under the property's name, creating
 * the Bundle first when it is missing.
 */
package com.bravonex.baselib.util

import androidx.fragment.app.Fragment
import kotlin.reflect.KProperty

class FragmentIntArg(private val mDefaultValue: Int = 0) : FragmentBase() {
    operator fun getValue(thisRef: Fragment?, property: KProperty<*>): Int {
        super.ensureArguments(thisRef)
        // Returns mDefaultValue, which is 0 unless given, when the key was never put; a null
        // fragment throws here.
        return thisRef?.arguments!!.getInt(property.name, mDefaultValue)
    }

    operator fun setValue(thisRef: Fragment?, property: KProperty<*>, value: Int) {
        super.ensureArguments(thisRef)
        thisRef?.arguments!!.putInt(property.name, value)
    }
}
