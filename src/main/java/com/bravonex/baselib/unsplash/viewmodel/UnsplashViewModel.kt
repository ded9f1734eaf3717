package com.bravonex.baselib.unsplash.viewmodel

import androidx.lifecycle.ViewModel
import com.bravonex.app.core.result.Result
import com.bravonex.baselib.unsplash.apiservice.UnsplashRepository
import com.bravonex.baselib.unsplash.data.UnsplashPhoto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

class UnsplashViewModel : ViewModel(), CoroutineScope by MainScope() {

    val photos = UnsplashPhotoLoader()

    override fun onCleared() {
        super.onCleared()
        cancel()
    }

    /**
     * A null or empty query loads the latest photos. Anything else runs a search.
     */
    suspend fun loadMainPagePhotos(query: String?, page: Int): Result<List<UnsplashPhoto>> {
        // if query is null, it means show photos on main page
        return if (query.isNullOrEmpty()) UnsplashRepository.loadPhotos(page) else {
            val searchResponse = UnsplashRepository.searchPhotos(query, page)
            // A code -1 response (the search failed) becomes Failure, so the page is asked for again.
            if (searchResponse.code == -1) Result.Failure(Exception("search failed")) else Result.Success(searchResponse.results, page)
        }
    }
}
