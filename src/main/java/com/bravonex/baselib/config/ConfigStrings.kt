package com.bravonex.baselib.config

import com.bravonex.baselib.AppConfig

/**
 * Gives Java callers static access to the AppConfig API URLs: primary is the API URL, secondary
 * the CDN URL, tertiary the stage URL.
 */
class ConfigStrings {
    companion object {
        @JvmStatic
        fun getPrimaryConfigString(): String {
            return AppConfig.apiUrl
        }

        @JvmStatic
        fun getSecondaryConfigString(): String {
            return AppConfig.cdnApiUrl
        }

        @JvmStatic
        fun getTertiaryConfigString(): String {
            return AppConfig.stageApiUrl
        }
    }
}
