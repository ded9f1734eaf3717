/*
 * Property delegate that keeps a value in AppPrefs under a key built from a class name and the
 * property name. It picks the typed getter or setter from clazzValue.
 */
package com.bravonex.app.pref

import com.bravonex.baselib.prefs.AppPrefs
import kotlin.reflect.KProperty

/**
 * clazzValue must be a primitive TYPE such as Integer.TYPE, or String::class.java. A boxed class
 * like Integer::class.java falls to the String branch, and the String cast then throws.
 */
class PrefClassProperty<T, R>(private val clazz: Class<T>, private val clazzValue: Class<R>, private val defaultValue: R) {
    private var prefix: String = ""

    private fun updatePrefix() {
        val name = clazz.canonicalName
        // canonicalName is null for local and anonymous classes, so the class hash code is used as
        // the prefix.
        prefix = if (name != null) name else clazz.hashCode().toString()
    }

    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Any?, property: KProperty<*>): R {
        updatePrefix()
        // For clazz com.example.Foo and a property named count, the key is com.example.Foo_count,
        // and every instance delegating with that class shares it.
        val name = prefix + "_" + property.name
        val prefs = AppPrefs.getInstance()
        return when (clazzValue) {
            Integer.TYPE -> prefs.getInt(name, defaultValue as Int)
            java.lang.Long.TYPE -> prefs.getLong(name, defaultValue as Long)
            java.lang.Boolean.TYPE -> prefs.getBoolean(name, defaultValue as Boolean)
            String::class.java -> prefs.getString(name, defaultValue as String)
            java.lang.Double.TYPE -> prefs.getDouble(name, defaultValue as Double)
            else -> prefs.getString(name, defaultValue as String)
        } as R
    }

    @Suppress("UNCHECKED_CAST")
    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: R) {
        updatePrefix()
        val key = prefix + "_" + property.name
        val prefs = AppPrefs.getInstance()
        when (clazzValue) {
            java.lang.Integer.TYPE -> prefs.putInt(key, value as Int)
            java.lang.Long.TYPE -> prefs.putLong(key, value as Long)
            java.lang.Boolean.TYPE -> prefs.putBoolean(key, value as Boolean)
            String::class.java -> prefs.putString(key, value as String)
            java.lang.Double.TYPE -> prefs.putDouble(key, value as Double)
            else -> prefs.putString(key, value as String)
        }
    }
}
