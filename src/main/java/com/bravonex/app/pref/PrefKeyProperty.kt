/*
 * Property delegate like the class-keyed one, but it stores under a fixed key given at
 * construction; the delegated property's name plays no part.
 */
package com.bravonex.app.pref

import com.bravonex.baselib.prefs.AppPrefs
import kotlin.reflect.KProperty

/**
 * Properties built with the same key read and write one shared preference, even across classes.
 * The same clazzValue rule holds: use a primitive TYPE or String, otherwise the String cast fails.
 */
class PrefKeyProperty<R>(private val key: String, private val clazzValue: Class<R>, private val defaultValue: R) {

    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Any?, property: KProperty<*>): R {
        val prefs = AppPrefs.getInstance()
        return when (clazzValue) {
            Integer.TYPE -> prefs.getInt(key, defaultValue as Int)
            java.lang.Long.TYPE -> prefs.getLong(key, defaultValue as Long)
            java.lang.Boolean.TYPE -> prefs.getBoolean(key, defaultValue as Boolean)
            String::class.java -> prefs.getString(key, defaultValue as String)
            java.lang.Double.TYPE -> prefs.getDouble(key, defaultValue as Double)
            else -> prefs.getString(key, defaultValue as String)
        } as R
    }

    @Suppress("UNCHECKED_CAST")
    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: R) {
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
