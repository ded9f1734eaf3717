/*
 * Adds country, locale, app version, platform and app ID headers to each request before passing it
 * on.
 */
package com.bravonex.app.network

import android.os.Build
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.common.TheApplication
import okhttp3.Interceptor
import okhttp3.Response
import java.util.Locale

class CommonHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()

        val builder = original.newBuilder()

        val country = Locale.getDefault().country
        // These headers are added, not replaced, so a header of the same name already on the
        // request stays alongside.
        DialogUtils.formatCountry(country).let {
            builder.addHeader("X-Country", it)
        }

        DialogUtils.getLocaleString().let {
            builder.addHeader("X-Locale", it)
        }

        // The !! throws if the version name is null, which aborts the request.
        builder.addHeader("X-Version", DialogUtils.getVersionName(TheApplication.getApplication().applicationContext)!!)
        builder.addHeader("X-Platform", "android")
        builder.addHeader("X-PlatformVersion", Build.VERSION.RELEASE)
        builder.addHeader("X-AppID", 916242.toString())

        val newRequest = builder.build()
        return chain.proceed(newRequest)
    }
}
