package com.bravonex.baselib

import androidx.fragment.app.Fragment
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * A ReadOnlyProperty that retrieves the Fragment argument stored under the property's name.
 * Throws [IllegalStateException] when the argument is missing.
 */
class FragmentArgumentDelegate<T : Any> : ReadOnlyProperty<Fragment, T> {

    /**
     * The argument key is the delegated property's name, so the Bundle key must match it exactly.
     */
    override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
        val key = property.name
        // A stored null and a value of the wrong type both throw, just like a missing key.
        return thisRef.arguments?.get(key) as? T
                ?: throw IllegalStateException("Property ${property.name} could not be read")
    }
}
