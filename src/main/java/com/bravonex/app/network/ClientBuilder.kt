package com.bravonex.app.network

import com.bravonex.baselib.http.HttpClientFactory
import okhttp3.OkHttpClient

/**
 * Exposes the inherited getBuilder under a public name; caller is handed straight through.
 */
class ClientBuilder : HttpClientFactory() {

    fun createBuilder(caller: String): OkHttpClient.Builder = getBuilder(caller)
}
