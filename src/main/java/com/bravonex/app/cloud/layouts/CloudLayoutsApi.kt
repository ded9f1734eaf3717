/*
 * Declares a Retrofit GET on /v1/layout whose query string comes entirely from the caller's map.
 */
package com.bravonex.app.cloud.layouts

import kotlinx.coroutines.Deferred
import retrofit2.http.GET
import retrofit2.http.QueryMap

interface CloudLayoutsApi {
    @GET("/v1/layout")
    fun queryCloudLayouts(@QueryMap params: Map<String, String>): Deferred<CloudLayoutsResponse>
}
