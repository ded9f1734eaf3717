/*
 * Stamps each request with the Android ID and its last character as two device headers.
 */
package com.bravonex.app.network

import android.text.TextUtils
import com.bravonex.baselib.release.GdprCheckUtils
import okhttp3.Interceptor
import okhttp3.Response

class DeviceIdInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val requestBuilder = original.newBuilder()

        val androidId = GdprCheckUtils.getAndroidId()
        requestBuilder.addHeader("X-DeviceID", androidId)
        // An empty ID gives an empty tail; otherwise the tail is the last character, e.g. "a1f3"
        // gives "3".
        val deviceIdTail = if (TextUtils.isEmpty(androidId)) {
            ""
        } else {
            androidId.substring(androidId.length - 1)
        }
        requestBuilder.addHeader("X-DeviceTailID", deviceIdTail)
        val newRequest = requestBuilder.build()

        return chain.proceed(newRequest)
    }
}
