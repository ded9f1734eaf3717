/*
 * Wraps the Unsplash endpoints in one singleton: loadPhotos and searchPhotos await the Retrofit
 * Deferred calls and turn exceptions into a Failure or a code -1 response, search history
 * round-trips through PremiumPrefs as a Gson string list, and trackDownload calls a photo's
 * download location with the client id appended.
 */
package com.bravonex.baselib.unsplash.apiservice

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bravonex.app.core.result.Result
import com.bravonex.baselib.prefs.PremiumPrefs
import com.bravonex.baselib.unsplash.UnsplashConfig
import com.bravonex.baselib.unsplash.data.SearchResponse
import com.bravonex.baselib.unsplash.data.UnsplashPhoto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.lang.reflect.Type

object UnsplashRepository {

    private var loading: Boolean = false

    private val api = UnsplashApiClient.endpoints

    val searchTopics: ArrayList<String> =
        arrayListOf("Trending", "Love", "Birthday")

    suspend fun loadPhotos(page: Int): Result<List<UnsplashPhoto>> {
        return try {
            loading = true
            val items = api.loadPhotos(
                UnsplashConfig.getAccessKey(),
                page, 64,
                "latest"
            ).await()

            loading = false
            Result.Success(items)
        } catch (ex: Throwable) {
            loading = false
            Result.Failure(ex)
        }
    }

    suspend fun searchPhotos(query: String, page: Int): SearchResponse {
        return try {
            val searchResult = api.searchPhotos(
                UnsplashConfig.getAccessKey(),
                query, page,
                64
            ).await()
            // Marks success with 0, the counterpart of the -1 set in the catch below.
            searchResult.code = 0

            searchResult

        } catch (ex: Exception) {
            // code -1 represent error
            SearchResponse(code = -1)
        }

    }

    /**
     * The subclass captures the generic ArrayList<String> type so Gson can rebuild the elements as
     * strings.
     */
    private class StringListToken : TypeToken<ArrayList<String>>()

    fun loadSearchHistory(): ArrayList<String> {
        val json = PremiumPrefs.getUnsplashSearchList()
        val type: Type = StringListToken().type
        return try {
            // Malformed JSON throws, and the catch falls back to an empty list.
            Gson().fromJson(json, type)
        } catch (ignored: Exception) {
            ArrayList<String>()
        }
    }

    fun saveSearchHistory(items: ArrayList<String>) {
        try {

            val json = Gson().toJson(items)
            PremiumPrefs.setUnsplashSearchList(json)
        } catch (ignored: Exception) {
        }
    }

    suspend fun trackDownload(downloadLocation: String?) {
        if (downloadLocation != null && downloadLocation.isNotEmpty()) {
            // clientIdQuery begins with ?, so it is appended as the URL's first query part; a null
            // or empty location sends nothing.
            api.trackDownload("$downloadLocation${UnsplashConfig.clientIdQuery}")
        }
    }

    // for java
    fun triggerDownloadFromJava(url: String): Job =
        CoroutineScope(Dispatchers.IO).launch {
            // Launches on a new IO scope tied to no lifecycle; Java callers get the Job.
            trackDownload(url)
        }
}
