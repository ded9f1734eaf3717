/*
 * Declares the contract that CloudConfigDelegate forwards to: typed lookups by type, name and key
 * with a caller default, a country lookup that can force an update, two calls made for their side
 * effects, and getters for app-info strings.
 */
package com.bravonex.baselib.cloudconfig

interface CloudConfigProvider {
    fun jobSchedulerPoster()

    fun reportPGMainData()

    fun getCloudConfigStringValue(type: Int?, name: String?, key: String?, defaultValue: String?): String?

    fun getCloudConfigLongValue(type: Int?, name: String?, key: String?, defaultValue: Long): Long

    fun getCloudConfigIntegerValue(type: Int?, name: String?, key: String?, defaultValue: Int): Int

    fun getCloudConfigBooleanValue(type: Int?, name: String?, key: String?, defaultValue: Boolean): Boolean

    fun getRequestCountry(forceUpdate: Boolean, defaultValue: String?): String?

    fun getApplicationInitFlow(): String?

    fun getProcessName(): String?

    fun getGPChannel(): String?
}
