package com.bravonex.app.release.imageselector

import com.bravonex.baselib.unsplash.data.SearchResponse

/**
 * Provide a data class strong typing to identify request/response result
 */
sealed class SearchResult {
    /**
     * A successful search carries the response and the text it belongs to.
     */
    data class Success(val response: SearchResponse, val text: String): SearchResult()

    data class Error(private val response: SearchResponse): SearchResult()
}
