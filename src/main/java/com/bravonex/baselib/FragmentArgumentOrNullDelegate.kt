/*
 * Reads the fragment argument stored under the property's name, giving null when there are no
 * arguments or no value. Writing null removes the key.
 */
package com.bravonex.baselib

import androidx.fragment.app.Fragment
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class FragmentArgumentOrNullDelegate<T> : ReadWriteProperty<Fragment, T?> {
    override fun getValue(thisRef: Fragment, property: KProperty<*>): T? {
        val key = property.name
        return thisRef.arguments?.get(key) as? T
    }

    override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T?) {
        thisRef.putArgument(property.name, value)
    }
}
