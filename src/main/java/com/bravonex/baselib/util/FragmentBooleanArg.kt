/*
 * Delegates a fragment Boolean property to its arguments Bundle, keyed by the property's name;
 * each accessor first makes sure the Bundle exists.
 */
package com.bravonex.baselib.util

import androidx.fragment.app.Fragment
import kotlin.reflect.KProperty

class FragmentBooleanArg(private val mDefaultValue: Boolean = false) : FragmentBase() {
    operator fun getValue(thisRef: Fragment?, property: KProperty<*>): Boolean {
        super.ensureArguments(thisRef)
        // A key that was never put yields mDefaultValue; a null fragment makes the !! throw.
        return thisRef?.arguments!!.getBoolean(property.name, mDefaultValue)
    }

    operator fun setValue(thisRef: Fragment?, property: KProperty<*>, value: Boolean) {
        super.ensureArguments(thisRef)
        thisRef?.arguments!!.putBoolean(property.name, value)
    }

}
