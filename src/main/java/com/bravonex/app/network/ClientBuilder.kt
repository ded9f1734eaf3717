package com.bravonex.app.network

import com.bravonex.baselib.http.HttpClientFactory
import okhttp3.OkHttpClient

/**
 * Exposes the inherited static createBuilder publicly; caller is handed straight through.
 */
class ClientBuilder : HttpClientFactory() {

    @JvmName("getBuilder") fun createBuilder(caller: String): OkHttpClient.Builder = HttpClientFactory.createBuilder(caller)
}
