package com.bravonex.baselib.unsplash.apiservice

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.bravonex.baselib.unsplash.data.NetworkEndpoints

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class UnsplashApiClient {
    companion object {
        /**
         * On this machine the system property "app.server" (the address of the server stand-in)
         * points it at the Unsplash stand-in there. Created once on first access and shared. Gson maps the JSON bodies, and the coroutine
         * adapter makes the endpoints return Deferred values that callers await.
         */
        val endpoints: NetworkEndpoints = Retrofit.Builder()
            .baseUrl(System.getProperty("app.server")?.let { "$it/unsplash/" } ?: "https://api.unsplash.com/")
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .build()
            .create(NetworkEndpoints::class.java)
    }
}
