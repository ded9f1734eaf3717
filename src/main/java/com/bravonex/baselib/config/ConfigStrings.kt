package com.bravonex.baselib.config

import com.bravonex.baselib.AppConfig

/**
 * Gives Java callers static access to the AppConfig API URLs: the API URL, the CDN URL and the
 * stage URL.
 */
class ConfigStrings {
    companion object {
        @JvmStatic
        fun getApiUrl(): String {
            return AppConfig.apiUrl
        }

        @JvmStatic
        fun getCdnApiUrl(): String {
            return AppConfig.cdnApiUrl
        }

        @JvmStatic
        fun getStageApiUrl(): String {
            return AppConfig.stageApiUrl
        }
    }
}
