/*
 * Declares Retrofit calls that return raw response bodies as Deferred: a GET by path, and a POST
 * with caller headers and body.
 */
package com.bravonex.app.apiservices

import kotlinx.coroutines.Deferred
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path

interface DownloadApiService {

    /**
     * With encoded = true, slashes and escapes in path pass through unchanged.
     */
    @GET("{path}")
    fun getFile(@Path(value = "path", encoded = true) path: String): Deferred<ResponseBody>

    @POST("{path}")
    fun getFileWithPost(
        @Path(value = "path") path: String,
        @HeaderMap headers: Map<String, String>,
        @Body body: RequestBody
    ): Deferred<ResponseBody>
}
