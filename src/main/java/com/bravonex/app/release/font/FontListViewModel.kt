/*
 * Loads font lists through FontListRepository and turns each FontData entry into a
 * FontResourceInfo. The ViewModel is its own LifecycleOwner: init moves it to RESUMED and observes
 * the repository's resultLiveData. Each result then drops its session job, and errors go straight
 * to fontListLiveData while successes are first converted on a background coroutine. onCleared
 * cancels pending jobs and marks the lifecycle DESTROYED. queryFontListCo is a suspend path that
 * returns the list directly and fills the map behind getFontInfo.
 */
package com.bravonex.app.release.font

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.bravonex.app.cloud.fontlist.FontListRepository
import com.bravonex.app.cloud.fontlist.FontListResult
import com.bravonex.app.cloud.fontlist.FontListStatus
import com.bravonex.app.resources.font.FontResourceInfo
import com.bravonex.baselib.config.Logger
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

class FontListViewModel : ViewModel(), LifecycleOwner {

    /**
     * Owned by this ViewModel so it can observe LiveData without an Activity or Fragment; its
     * observers only receive values while the state is at least STARTED.
     */
    private val lifecycleRegistry =
        LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry

    private val fontRepository = FontListRepository()
    /**
     * Jobs by session id, added by startSessionJob and removed when that session's result arrives.
     * Reusing an id overwrites the older job without cancelling it, so onCleared no longer reaches
     * that job.
     */
    private val sessionJobs: ConcurrentHashMap<String, Job> = ConcurrentHashMap()
    private var sessionJob: Job? = null

    val fontListLiveData = MutableLiveData<FontListStatus>()

    /**
     * Lookup cache for getFontInfo, filled only by queryFontListCo under both the base name and
     * the display name of each font; a later font with the same key replaces the earlier one.
     */
    private var fontInfoMap = HashMap<String, FontResourceInfo>()

    /**
     * Registered under the CoroutineExceptionHandler key, so uncaught exceptions from coroutines
     * on scope are only logged and a failed conversion posts nothing to fontListLiveData.
     */
    class FontListExceptionHandler(key: CoroutineContext.Key<*>) :
        AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Logger.debug("NewsFeedViewModel coroutine got ex $exception")
        }
    }

    private val exceptionHandler: CoroutineExceptionHandler =
        FontListExceptionHandler(CoroutineExceptionHandler)

    /**
     * Built on GlobalScope, so its coroutines run on Dispatchers.Default and are not cancelled by
     * onCleared.
     */
    private val scope: CoroutineScope = GlobalScope + exceptionHandler

    init {
        // LiveData.observe and lifecycle state changes must run on the main thread, hence the
        // launch; reaching RESUMED makes the observer active so results start arriving.
        GlobalScope.launch (Dispatchers.Main){
            lifecycleRegistry.markState(Lifecycle.State.CREATED)
            lifecycleRegistry.markState(Lifecycle.State.STARTED)
            lifecycleRegistry.markState(Lifecycle.State.RESUMED)
            fontRepository.resultLiveData.observe(this@FontListViewModel) { result ->
                when (result) {
                    is FontListResult.Success -> {
                        removeSessionJob(result.sessionId)
                        prepareFontListModelToView(result)
                    }
                    is FontListResult.Error -> {
                        removeSessionJob(result.sessionId)
                        fontListLiveData.value = FontListStatus.Error(
                            result.errorCode,
                            result.errorException,
                            result.sessionId
                        )
                    }
                }
            }
        }
    }

    /**
     * Stores the repository's job so onCleared can cancel it; the result itself comes back through
     * resultLiveData.
     */
    fun startSessionJob(context: Context, sessionId: String) {
        val job = fontRepository.queryFontList(context, sessionId)
        sessionJobs[sessionId] = job
    }

    private fun removeSessionJob(sessionId: String?) {
        if (sessionId != null && sessionJobs.containsKey(sessionId)) {
            sessionJobs.remove(sessionId)
        }
    }

    fun getFontInfo(name: String): FontResourceInfo? {
        return if (name.isNotEmpty() && fontInfoMap.containsKey(name)) {
            fontInfoMap[name]
        } else {
            null
        }
    }

    /**
     * Both arguments must be non-null, since the !! calls throw otherwise. This path converts on
     * the caller's coroutine, indexes the fonts in fontInfoMap and returns them; any non-success
     * result gives an empty list.
     */
    suspend fun queryFontListCo(context: Context?, sessionId: String?): List<FontResourceInfo> {
        val result = fontRepository.queryFontListCo(context!!, sessionId!!)
        return when(result) {
            is FontListResult.Success -> {
                val fontDataList = result.result
                val prefix = result.archiveUrlPrefix
                val fontModelList: MutableList<FontResourceInfo> = mutableListOf()
                for (fontData in fontDataList) {
                    val fontModel = FontResourceInfo()
                    if (fontData.name != null) { // 截取.前面的字符串
                        // Keeps the part before the first dot, e.g. "Roboto.ttf" becomes "Roboto";
                        // a name without a dot is kept whole.
                        fontModel.name = fontData.name.substringBefore(".")
                    }
                    fontModel.fileName = fontData.name
                    fontModel.displayName = fontData.realName
                    fontModel.logoUrl = fontData.preview
                    // The full file name is appended, extension included, e.g. prefix "fonts/"
                    // with "Roboto.ttf" gives "fonts/Roboto.ttf".
                    fontModel.archivesUrl = prefix + fontData.name
                    fontModel.archivesSize = fontData.size ?: 0
                    fontModel.category = fontData.language
                    fontModel.sortOrder = fontData.crc ?: 0
                    fontModel.type = fontData.type ?: 1
                    fontModel.glyphSets = fontData.tags?.toMutableList()

                    fontModelList.add(fontModel)
                }
                // Indexes a copy and returns it, so a font "Roboto.ttf" with display name "Roboto
                // Regular" is found by both "Roboto" and "Roboto Regular".
                fontModelList.toMutableList().also {
                    // 加入缓存map
                    it.forEach{ info ->
                        if (!info.name.isNullOrEmpty()) fontInfoMap[info.name!!] = info
                        if (!info.displayName.isNullOrEmpty()) fontInfoMap[info.displayName!!] = info
                    }
                }
            }
            else -> ArrayList<FontResourceInfo>()
        }
    }

    private fun cancelJob(job:Job?){
        job?.run {
            Logger.debug("FontListViewModel cancel job isCancelled $isCancelled, isCompleted $isCompleted")
            if (!isCancelled && !isCompleted) {
                cancel()
            }
        }
    }

    /**
     * Repeats the conversion of queryFontListCo off the main thread, but does not fill
     * fontInfoMap.
     */
    private fun prepareFontListModelToView(success: FontListResult.Success) {
        scope.launch {
            val fontDataList = success.result
            val prefix = success.archiveUrlPrefix
            val fontModelList: MutableList<FontResourceInfo> = mutableListOf()
            for (fontData in fontDataList) {
                val fontModel = FontResourceInfo()
                if (fontData.name != null) {
                    // 截取.前面的字符串
                    fontModel.name = fontData.name.substringBefore(".")
                }
                fontModel.fileName = fontData.name
                fontModel.displayName = fontData.realName
                fontModel.logoUrl = fontData.preview
                fontModel.archivesUrl = prefix + fontData.name
                fontModel.archivesSize = fontData.size ?: 0
                fontModel.category = fontData.language
                fontModel.sortOrder = fontData.crc ?: 0
                fontModel.type = fontData.type ?: 1
                fontModel.glyphSets = fontData.tags?.toMutableList()
                fontModelList.add(fontModel)
            }
            // postValue hands the update to the main thread; any exception goes to the logging
            // handler.
            fontListLiveData.postValue(
                FontListStatus.Success(fontModelList.toMutableList(), success.sessionId))
        }
    }

    override fun onCleared() {
        super.onCleared()
        fontInfoMap.clear()
        sessionJob?.cancel()
        // Cancels each tracked job that is neither cancelled nor completed, then forgets them all.
        sessionJobs.forEach { cancelJob(it.value) }
        sessionJobs.clear()
        // DESTROYED is set from a main-thread coroutine because state changes must happen there;
        // reaching it removes the resultLiveData observer.
        GlobalScope.launch (Dispatchers.Main){
            lifecycleRegistry.markState(Lifecycle.State.DESTROYED)
        }
    }

}
