/*
 * Shares background-picker state through coroutine channels and a progress LiveData. The ViewModel
 * is its own coroutine scope on the main dispatcher, tied to one Job, so coroutines launched on it
 * stop when the ViewModel is cleared. Producers send page indices, built pages, selections, remote
 * infos and events into the channels, and collectors on the UI side receive them.
 */
package com.bravonex.app.release.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.bravonex.app.resources.background.BeiJingResourcesInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlin.coroutines.CoroutineContext

class BgViewModel: ViewModel(), CoroutineScope {
    //协程所使用的 CoroutineContext
    private val job = Job()
    //协程的上下文
    override val coroutineContext: CoroutineContext = Dispatchers.Main + job
    //是否正在加载资源
    private var loading = false

    /**
     * Conflated, so only the latest page index waits for a receiver and older ones are dropped.
     */
    val pageChannel = Channel<Int>(Channel.CONFLATED)
    /**
     * Unlimited buffers let senders on this channel and the ones below queue items without ever
     * suspending.
     */
    val pageItemsChannel = Channel<BgPageItem>(Channel.UNLIMITED)
    val selectedChannel = Channel<Pair<BgDataItem, BeiJingResourcesInfo>>(Channel.UNLIMITED)
    val remoteChannel = Channel<BeiJingResourcesInfo>(Channel.UNLIMITED)
    val eventChannel = Channel<BgEvent>(Channel.UNLIMITED)
    val progress = MutableLiveData<Int>()

    fun setLoading(isLoading:Boolean) {
        this.loading = isLoading
    }

    override fun onCleared() {
        super.onCleared()
        // Cancelling the job cancels every coroutine launched in this scope.
        job.cancel()
    }
}
