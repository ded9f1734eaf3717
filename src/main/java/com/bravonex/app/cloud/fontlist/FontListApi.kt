/*
 * Retrofit service with one GET on v2/font: map entries become query parameters and the JSON reply
 * arrives as a Deferred.
 */
package com.bravonex.app.cloud.fontlist

import com.google.gson.JsonObject
import kotlinx.coroutines.Deferred
import retrofit2.http.GET
import retrofit2.http.QueryMap

interface FontListApi {
    @GET("v2/font")
    fun queryFontList(@QueryMap queryParams: Map<String, String>): Deferred<JsonObject>
}
