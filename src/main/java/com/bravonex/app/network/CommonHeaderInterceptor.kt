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
        DialogUtils.formatCountry(country).let {
            builder.b("X-Country", it)
        }

        DialogUtils.getLocaleString().let {
            builder.b("X-Locale", it)
        }

        // The !! throws a NullPointerException inside the interceptor if no version name is
        // returned, so the request is never sent.
        builder.b("X-Version", DialogUtils.getVersionName(TheApplication.getApplication().applicationContext)!!)
        builder.b("X-Platform", "android")
        builder.b("X-PlatformVersion", Build.VERSION.RELEASE)
        // The app id is sent as the decimal string "916242".
        builder.b("X-AppID", 916242.toString())

        val newRequest = builder.build()
        return chain.proceed(newRequest)
    }
}
