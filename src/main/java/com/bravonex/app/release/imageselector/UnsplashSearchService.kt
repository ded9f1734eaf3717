/*
 * A search call that takes a query and delivers its SearchResult through a continuation.
 */
package com.bravonex.app.release.imageselector

import kotlin.coroutines.Continuation

interface UnsplashSearchService {

    fun search(query: String, continuation: Continuation<SearchResult>)
}
