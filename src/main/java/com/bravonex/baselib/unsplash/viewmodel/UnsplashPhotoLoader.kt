package com.bravonex.baselib.unsplash.viewmodel

import androidx.lifecycle.MutableLiveData
import com.bravonex.baselib.unsplash.data.UnsplashPhoto

/**
 * The photo list a view model shares with the screens that observe it; null means the load failed.
 */
class UnsplashPhotoLoader : MutableLiveData<List<UnsplashPhoto>?>()
