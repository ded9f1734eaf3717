package com.bravonex.baselib

import androidx.fragment.app.Fragment
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class FragmentArgumentOrNullDelegate<T> : ReadOnlyProperty<Fragment, T?> {
    override fun getValue(thisRef: Fragment, property: KProperty<*>): T? {
        val key = property.name
        // A missing key, a stored null or a value of the wrong type all give null.
        return thisRef.arguments?.get(key) as? T
    }
}
