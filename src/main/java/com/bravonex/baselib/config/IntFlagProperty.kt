/*
 * Delegate that exposes an integer cloud config value as a Boolean, true only when the value
 * equals 1.
 */
package com.bravonex.baselib.config

import kotlin.reflect.KProperty

class IntFlagProperty<T>(
    private val section: String,
    private val key: String,
    private val defaultValue: Int) {

    operator fun getValue(thisRef: T, property: KProperty<*>): Boolean {
        return CloudConfigReader.getCloudConfig(null, section, key, defaultValue) == 1
    }
}
