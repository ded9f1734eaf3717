package com.bravonex.baselib.util

import com.bravonex.baselib.AppConfig
import com.bravonex.baselib.common.isDebug

/**
 * API endpoint selection; debug builds use the staging URL, other builds the CDN URL.
 */

// Environment Configuration
private val USE_LOCAL_SERVER = false  // Set to true to use local server

/**
 * Get the base API URL for network requests
 */
fun getApiUrl(): String {
    // The local server flag takes precedence over the build type.
    return when {
        // Priority 1: Local server override
        USE_LOCAL_SERVER -> "http://10.33.130.54:8005/"

        // Priority 2: Build variant determines environment
        isDebug() -> AppConfig.stageApiUrl
        else -> AppConfig.cdnApiUrl
    }
}

/**
 * Get the upload API URL for file upload requests
 */
fun getUploadUrl(): String {
    // Falls back to getApiUrl, so uploads go to the same host as the API.
    return when {
        // Priority 1: Local server override
        USE_LOCAL_SERVER -> "http://10.33.130.54:8005/"

        // Priority 2: the base API URL
        else -> getApiUrl()
    }
}

/**
 * Get the CDN API URL for CDN operations
 */
fun getCdnUrl(): String {
    // Same host as getApiUrl, so this is the staging URL in debug builds, not always the CDN.
    return when {
        // Priority 1: Local server override
        USE_LOCAL_SERVER -> "http://10.33.130.54:8005/"

        // Priority 2: the base API URL
        else -> getApiUrl()
    }
}

/**
 * Get the Auth API URL for authentication operations
 */
fun getAuthUrl(): String {
    // Shares the getApiUrl host; no separate auth host is chosen here.
    return when {
        // Priority 1: Local server override
        USE_LOCAL_SERVER -> "http://10.33.130.54:8005/"

        // Priority 2: the base API URL
        else -> getApiUrl()
    }
}

/**
 * Get the Web URL for web page loading
 */
fun getWebUrl(): String {
    // Returns the getApiUrl host, which depends on the build type.
    return when {
        // Priority 1: Local server override
        USE_LOCAL_SERVER -> "http://10.33.130.54:8005/"

        // Priority 2: the base API URL
        else -> getApiUrl()
    }
}

/**
 * Same resolution as getApiUrl, with the local server override first.
 */
fun getBaseUrl(): String {
    return when {
        // Priority 1: Local server override
        USE_LOCAL_SERVER -> "http://10.33.130.54:8005/"

        // Priority 2: the base API URL
        else -> getApiUrl()
    }
}

val TEST_QUERY: String
    get() = when (isDebug()) {
        // Starts with "&", so it must be appended after an existing query string.
        true -> "&test=1"
        false -> ""
    }

/**
 * Query suffix that marks requests of debug builds as test traffic on the server; empty in
 * release builds.
 */
fun getTestQueryParam(): String = if (isDebug()) "&test=1" else ""

/**
 * A fixed URL of one of the app's outside hosts (a font or image CDN): unchanged, unless the app
 * server on this machine is set (system property "app.server", see AppConfig), which then serves
 * it as {server}/hosts/{host}{path}.
 */
fun localUrl(url: String): String {
    val server = System.getProperty("app.server") ?: return url
    val uri = java.net.URI.create(url)
    return server + "/hosts/" + uri.host + (uri.rawPath ?: "") + (uri.rawQuery?.let { "?$it" } ?: "")
}
