/*
 * Loads filter groups off the main thread and publishes the outcome as a Result through LiveData.
 * loadFilter starts a coroutine on Main, switches to IO and suspends in fetchFilters until
 * FilterLoaderCallback resumes it, so any thrown error becomes Result.Error. The view model is
 * also its own LifecycleOwner, moved to RESUMED when created and to DESTROYED when cleared.
 */
package com.bravonex.imagelib.filter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.bravonex.app.api.error.ApiErrorConverter
import com.bravonex.baselib.config.Logger
import com.bravonex.imagelib.resources.filter.FilterGroupList
import com.bravonex.imagelib.resources.filter.FilterResourceManager
import com.bravonex.imagelib.result.Result
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FilterLoaderViewModel : ViewModel(), LifecycleOwner {
    private val lifecycleRegistry = LifecycleRegistry(this)

    /**
     * Parent of every load coroutine, so cancelling it in onCleared also cancels loads still
     * running.
     */
    private val loadJob = Job()

    val filterLiveData = MutableLiveData<Result>()

    init {
        // The registry is moved on the main thread, and the three calls step in order from CREATED
        // up to RESUMED.
        GlobalScope.launch(Dispatchers.Main) {
            lifecycleRegistry.markState(Lifecycle.State.CREATED)
            lifecycleRegistry.markState(Lifecycle.State.STARTED)
            lifecycleRegistry.markState(Lifecycle.State.RESUMED)
        }
    }

    override val lifecycle: Lifecycle get() = lifecycleRegistry


    fun loadFilter() {
        Logger.debugWithThread("loadFilter")
        GlobalScope.launch(Dispatchers.Main + loadJob) {
            Logger.debugWithThread("loadFilter2")
            val result = withContext(Dispatchers.IO) {
                try {
                    val groupList = fetchFilters()
                    Logger.debugWithThread("loadFilter2 done")
                    Result.Success(groupList)
                } catch (exception: Throwable) {
                    val apiException = ApiErrorConverter.toApiException(exception)
                    Result.Error(apiException.code, apiException)
                }
            }

            result?.let {
                // This runs back on Main after withContext, so the value can be set directly.
                filterLiveData.value = it
            }
            Logger.debugWithThread("loadFilter after withcontext")
        }
    }

    private suspend fun fetchFilters(): FilterGroupList {
        // The continuation goes into FilterLoaderCallback, and the call stays suspended until a
        // listener event resumes it.
        return suspendCoroutine {
            Logger.debugWithThread("loadFilter 3")
            FilterResourceManager.getInstance().fetchRemote(3, 0, 20, true, FilterGroupList::class.java, FilterLoaderCallback(it))
        }
    }

    override fun onCleared() {
        super.onCleared()
        loadJob.cancel()
        GlobalScope.launch (Dispatchers.Main) {
            lifecycleRegistry.markState(Lifecycle.State.DESTROYED)
        }
    }

}
