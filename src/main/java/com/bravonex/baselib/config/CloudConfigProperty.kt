/*
 * Property delegate that re-reads a cloud config value on every access, passing its section, key
 * and default with a null type.
 */
package com.bravonex.baselib.config

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class CloudConfigProperty<T>(
    private val section: String,
    private val key: String,
    private val defaultValue: T): ReadOnlyProperty<Any,T> {

    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        return CloudConfigReader.getCloudConfig(null, section, key, defaultValue)
    }
}
