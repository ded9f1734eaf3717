/*
 * Builds Retrofit service proxies, each over an OkHttp client assembled for that call.
 * createService picks the mock, dev or production base URL from Platform flags. It then adds a
 * chain of header interceptors and Platform timeouts, and returns a proxy with Gson conversion and
 * Deferred results. Non-empty URL arguments overwrite the stored URLs, so later calls that use the
 * defaults reuse them.
 */
package com.bravonex.app.network

import android.text.TextUtils
import com.bravonex.app.config.Platform
import com.bravonex.app.network.headers.HeaderInterceptor
import com.bravonex.baselib.network.interceptor.AuthInterceptor
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class ApiClient {

    /**
     * Forces every request past the HTTP cache to the network.
     */
    private var defaultHeaderInterceptor: Interceptor = Interceptor { chain ->
        val request = chain.request()
        val builder = request.newBuilder()
        builder.cacheControl(CacheControl.FORCE_NETWORK).build()
        chain.proceed(builder.build())
    }

    private var timeZoneInterceptor: Interceptor = Interceptor { chain ->
        val original = chain.request()

        val requestBuilder = original.newBuilder()
        val tz = TimeZone.getDefault()
        val request = requestBuilder.addHeader("X-TimeZone", tz.id).build()

        chain.proceed(request)
    }

    private lateinit var clientBuilder: OkHttpClient.Builder

    private var localMockServerUrl = LOCAL_SERVER_URL
    private var devServerUrl: String = Platform.getDevCdnHost()
    private var productionServerUrl: String = Platform.getProductionHost()

    companion object {
        private const val LOCAL_SERVER_URL = "http://10.33.130.54:8005/"
        private const val SECURE_LOCAL_SERVER_URL = "https://10.33.130.54:8005/"
    }

    fun <T> createService(
        serviceClass: Class<T>,
        interceptors: List<Interceptor> = ArrayList(),
        productionUrl: String = this.productionServerUrl,
        devUrl: String = this.devServerUrl,
        mockUrl: String = this.localMockServerUrl,
        addDefaultParams: Boolean = true
    ): T {
        // Empty arguments leave the stored URL as it was, and the defaults come from these same
        // fields.
        if (!TextUtils.isEmpty(productionUrl)) {
            this.productionServerUrl = productionUrl
        }
        if (!TextUtils.isEmpty(devUrl)) {
            this.devServerUrl = devUrl
        }
        if (!TextUtils.isEmpty(mockUrl)) {
            this.localMockServerUrl = mockUrl
        }
        // The local mock flag wins over the dev flag, and production is used when neither is set.
        var baseUrl = if (Platform.isEnableDevLocalMockServer()) {
            this.localMockServerUrl
        } else if (Platform.isUseDevServer()) {
            this.devServerUrl
        } else {
            this.productionServerUrl
        }

        if (!TextUtils.isEmpty(baseUrl) && baseUrl[baseUrl.length - 1] == '/') {
            baseUrl = baseUrl.substring(0, baseUrl.length - 1)
        }

        // Each call gets a fresh builder, so interceptors from earlier calls don't carry over.
        clientBuilder = ClientBuilder().createBuilder("PointApi")

        // With default params the client gets HeaderInterceptor plus DeviceIdInterceptor;
        // otherwise it gets AuthInterceptor instead.
        if (addDefaultParams) {
            clientBuilder.addInterceptor(HeaderInterceptor(baseUrl))
            clientBuilder.addInterceptor(DeviceIdInterceptor()) // 添加DeviceID
        } else {
            clientBuilder.addInterceptor(AuthInterceptor(baseUrl))
        }

        clientBuilder.addInterceptor(defaultHeaderInterceptor)
        clientBuilder.addInterceptor(CommonHeaderInterceptor())

        // Caller interceptors go last, so they run after the built-in ones and see their headers.
        for (interceptor in interceptors) {
            clientBuilder.addInterceptor(interceptor)
        }

        // All three timeouts share one Platform value in seconds.
        clientBuilder.readTimeout(Platform.getTimeoutSeconds(), TimeUnit.SECONDS)
        clientBuilder.writeTimeout(Platform.getTimeoutSeconds(), TimeUnit.SECONDS)
        clientBuilder.connectTimeout(Platform.getTimeoutSeconds(), TimeUnit.SECONDS)
        val client = clientBuilder.build()

        // Retrofit needs the base URL to end in a slash, hence "$baseUrl/".
        return Retrofit.Builder()
            .baseUrl("$baseUrl/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .build()
            .create(serviceClass)
    }
}
