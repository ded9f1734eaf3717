/*
 * Typed lookup of cloud config values: the runtime type of the default picks which
 * CloudConfigDelegate getter is called, and the result is cast back to the caller's type. Both
 * entry points are static on the companion, so property delegates and Java callers go through the
 * same path.
 */
package com.bravonex.baselib.config

import com.bravonex.baselib.cloudconfig.CloudConfigDelegate
import com.bravonex.baselib.common.DialogUtils

class CloudConfigReader {
    companion object {

        @JvmStatic
        fun <T> getCloudConfig(type: Int?, section: String, key: String, defaultValue: T): T {
            return getCloudConfigWithLimit(type, section, key, defaultValue, Integer.MAX_VALUE)
        }

        /**
         * Any default that is not a Boolean, Int, String or Long throws RuntimeException, and so
         * does a null default; for example, a Float default of 1.5f fails here.
         */
        fun <T> getCloudConfigWithLimit(maxVersion: Int?, section: String, key: String, defaultValue: T, limit: Int): T {
            val versionCode = DialogUtils.getVersionCode() / 100000
            val value: Any?
            if(defaultValue is Boolean) {
                value = CloudConfigDelegate.getCloudConfigBooleanValue(
                    maxVersion,
                    section,
                    key,
                    defaultValue
                )
            } else if(defaultValue is Int) {
                value = CloudConfigDelegate.getCloudConfigIntegerValue(
                    maxVersion,
                    section,
                    key,
                    defaultValue
                )
            } else if(defaultValue is String) {
                value = CloudConfigDelegate.getCloudConfigStringValue(
                    maxVersion,
                    section,
                    key,
                    defaultValue
                )
            } else if(defaultValue is Long) {
                value = CloudConfigDelegate.getCloudConfigLongValue(
                    maxVersion,
                    section,
                    key,
                    defaultValue
                )
            } else
                throw RuntimeException()
            // Unchecked cast, so the caller's T must match the type of the default.
            return value as T
        }
    }
}
