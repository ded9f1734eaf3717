package com.bravonex.baselib

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import java.io.Serializable
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A ReadOnlyProperty that retrieves the Fragment argument stored under the property's name.
 * Throws [IllegalStateException] when the argument is missing.
 */
class FragmentArgumentDelegate<T : Any> : ReadWriteProperty<Fragment, T> {

    /**
     * The argument key is the delegated property's name, so the Bundle key must match it exactly.
     */
    override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
        val key = property.name
        // A stored null and a value of the wrong type both throw, just like a missing key.
        return thisRef.arguments?.get(key) as? T
                ?: throw IllegalStateException("Property ${property.name} could not be read")
    }

    override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T) {
        thisRef.putArgument(property.name, value)
    }
}

/** Stores the value in the fragment's arguments under the key, creating them when there are none. */
internal fun Fragment.putArgument(key: String, value: Any?) {
    val args = arguments ?: Bundle().also { arguments = it }
    when (value) {
        null -> args.remove(key)
        is Int -> args.putInt(key, value)
        is Long -> args.putLong(key, value)
        is Boolean -> args.putBoolean(key, value)
        is Float -> args.putFloat(key, value)
        is Double -> args.putDouble(key, value)
        is String -> args.putString(key, value)
        is Parcelable -> args.putParcelable(key, value)
        is Serializable -> args.putSerializable(key, value)
        else -> throw IllegalArgumentException("Property $key can't be stored in arguments")
    }
}
