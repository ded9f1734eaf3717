package com.bravonex.app.release.imageselector

/**
 * Search backend for the Unsplash tab; suspends until a result is available.
 */
interface UnsplashSearchService {

    suspend fun search(query: String): SearchResult
}
