package com.bravonex.baselib.unsplash.data

import com.google.gson.annotations.SerializedName

/**
 * A page of Unsplash search results. code is not sent by the API: the repository sets 0 on
 * success and -1 on failure.
 */
data class SearchResponse(
    var code: Int = 0,
    @SerializedName("total") val total: Int = 0,
    @SerializedName("total_pages") val totalPages: Int = 0,
    @SerializedName("results") val results: List<UnsplashPhoto> = emptyList()
)
