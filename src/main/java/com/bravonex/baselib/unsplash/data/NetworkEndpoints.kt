package com.bravonex.baselib.unsplash.data

import kotlinx.coroutines.Deferred
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The Unsplash API calls the repository makes.
 */
interface NetworkEndpoints {
    @GET("photos")
    fun loadPhotos(
        @Query("client_id") clientId: String,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int,
        @Query("order_by") orderBy: String
    ): Deferred<List<UnsplashPhoto>>

    @GET("search/photos")
    fun searchPhotos(
        @Query("client_id") clientId: String,
        @Query("query") query: String,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int
    ): Deferred<SearchResponse>

    /** Reports a download to the photo's download_location (a full URL). */
    @GET
    fun trackDownload(@Url url: String): Deferred<ResponseBody>
}
