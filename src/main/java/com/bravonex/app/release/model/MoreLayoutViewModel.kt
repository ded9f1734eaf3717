/*
 * Backs a layout screen: it lists grid layouts and downloads layout material packages, publishing
 * results through two LiveData fields. A download takes the archive URL either from the material
 * info or from the purchase-validation API, hands it to a DownloadTask, and then publishes the
 * final DownloadState. Rx and listener callbacks become coroutine results by resuming a
 * Continuation inside suspendAsync, and the caller awaits the returned Deferred. Coroutines run on
 * the main dispatcher under one SupervisorJob that onCleared cancels, and materialInfoMap, keyed
 * by download id, marks the packages whose download is in flight.
 */
package com.bravonex.app.release.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.bravonex.app.common.LayoutResourcesViewModel
import com.bravonex.app.coroutines.suspendAsync
import com.bravonex.app.api.error.ApiException
import com.bravonex.app.grids.GridShapeType
import com.bravonex.app.iab.factory.IabApiFactory
import com.bravonex.app.iab.Purchase
import com.bravonex.app.iab.IabApi
import com.bravonex.app.resources.layout.LayoutResourceManager
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.config.CrashReporter
import com.bravonex.baselib.config.DownloadIdHelper
import com.bravonex.baselib.network.DownloadTask
import com.bravonex.baselib.resources.ResourceUtils
import com.bravonex.baselib.sns.data.response.iab.IabValidateProductResponse
import com.bravonex.baselib.storage.StoragePaths
import com.bravonex.baselib.util.getApiUrl
import com.bravonex.baselib.util.getTestQueryParam
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MoreLayoutViewModel : ViewModel(), CoroutineScope {
    /**
     * SupervisorJob lets one failed download or list load end without cancelling its sibling
     * coroutines, and cancelling it in onCleared stops all work once the ViewModel is gone.
     */
    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    override fun onCleared() {
        super.onCleared()
        job.cancel()
    }

    /**
     * Entries are added when a download starts and removed on both the error and completion paths.
     * A key present here therefore means that package is still in progress, including during the
     * two-second pause before the result is published.
     */
    private val materialInfoMap = HashMap<String, MaterialLayoutInfo>()

    /**
     * Reports only through downloadState and tags each state with session so observers can match
     * events to their request. The url parameter is not read; the archive URL comes from
     * materialInfo or from validation.
     */
    fun startDownloadMaterialPackage(pgType: Int, layoutBuyResult: Purchase?, materialInfo: MaterialLayoutInfo, url: String, session: String) {
        val directory = LayoutResourceManager.getInstance().getInfoDirPath(materialInfo);
        // target is built from the directory's parent, a separator and the name
        // StoragePaths.getFileName derives from directory; it becomes the save path, while
        // directory is passed as the decompress path.
        var target = (File(directory).parent
                + File.separator
                + StoragePaths.getFileName(directory))

        val key = DownloadIdHelper.getDownloadId(materialInfo.product_id)
        launch {
            // A repeat request for a package already in the map only re-posts DownloadStarted for
            // the new session and starts no second download.
            if (materialInfoMap.containsKey(key)) {// already downloading
                downloadState.value = DownloadState.DownloadStarted(session)
            } else {
                materialInfoMap[key] = materialInfo
                downloadState.value = DownloadState.DownloadStarted(session)

                var archivesUrl = materialInfo.archivesUrl

                // A non-empty archivesUrl skips the network call; only the pair's second element,
                // the URL, is read below.
                val next: Pair<String, String> = if (!archivesUrl.isNullOrEmpty() ) {
                    Pair("", archivesUrl)
                } else {
                    validateProductUrl(pgType, layoutBuyResult, materialInfo.product_id).await()
                }

                // Both a failed validation and a thrown error come back as an empty URL, so they
                // end here with error code 136, and the key is freed so the download can be
                // requested again.
                if (next.second.isNullOrEmpty()) {
                    downloadState.value = DownloadState.DownloadError(session, 136, ApiException(136))
                    materialInfoMap.remove(key)

                } else {
                    // Storing the URL on materialInfo means a later call with this same object
                    // takes the cached branch.
                    materialInfo.archivesUrl = next.second

                    val finishedState = downloadFile(session, materialInfo.archivesUrl, directory, target).await()
                    // The key stays in the map during this pause, so repeat requests keep getting
                    // DownloadStarted instead of starting a new download.
                    delay(2000)

                    downloadState.value = finishedState

                    finishedState.let {
                        when (it) {
                            is DownloadState.DownloadSuccess -> {
                                // Only a success with a non-empty result string registers the
                                // layout with LayoutResourceManager; errors and empty results are
                                // just published.
                                if (!it.result.isNullOrEmpty()) {
                                    LayoutResourceManager.getInstance().onLayoutDownloaded(materialInfo)
                                }
                            }
                            else -> {}
                        }
                    }
                    materialInfoMap.remove(key)
                }
            }
        }
    }

    /**
     * The success consumer resumes with data.url only when code is exactly 0. A null or other code
     * resumes with an empty string, and a thrown error is reported to CrashReporter and also
     * resumes with an empty string.
     */
    private suspend fun validateProductUrl(pgType: Int, layoutBuyResult: Purchase?, productId: String): Deferred<Pair<String, String>> {
        return suspendAsync(Dispatchers.IO) { context, cont ->
            iabPgService.validateProduct(pgType, layoutBuyResult?.sku, layoutBuyResult?.purchaseToken, productId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { iabValidateProductResponse: IabValidateProductResponse ->
                        if (iabValidateProductResponse.code != null && iabValidateProductResponse.code == 0) {
                            val response = iabValidateProductResponse.data.url

                            cont.resume(Pair(productId, response))
                        } else {
                            cont.resume(Pair(productId, ""))
                        }
                    }, Consumer { e: Throwable ->
                        CrashReporter.reportException(e)
                        cont.resume(Pair(productId, ""))
                    })
        }
    }

    /**
     * Success and error each resume cont with a final DownloadState, while progress goes straight
     * to downloadState without resuming.
     */
    suspend fun downloadFile(session: String, url: String, decompressPath: String, save: String): Deferred<DownloadState> {
        return suspendAsync(Dispatchers.IO) { context, cont ->
            val listener = object : DownloadListenerAdapter(cont, session) {
                override fun onSuccess(result: String?) {
                    val success = DownloadState.DownloadSuccess(result = result ?: "", session = session, archivesUrl = url, decompressPath = decompressPath, save = save)
                    cont.resume(success)
                }

                override fun onProgress(progress: Int) {
                    // postValue is used because listener callbacks may arrive off the main thread,
                    // and LiveData's setValue requires the main thread.
                    downloadState.postValue(DownloadState.DownloadProgress(session = session, progress = progress))
                }

                override fun onError(code: Int, e: Exception) {
                    cont.resume(DownloadState.DownloadError(session, code, e))
                }
            }
            val downloader = DownloadTask(url, save, decompressPath, listener)
            downloader.setConnectTimeout(20000)
            downloader.setReadTimeout(20000)
            downloader.run()
        }
    }

    /**
     * session is not read. A null from loadLayouts is published as LayoutListError with code 2.
     */
    fun loadLayoutList(session: String, layoutType: Int) {
        launch {
            val result = loadLayouts(layoutType).await()
            layoutList.value = result ?: LayoutListResult.LayoutListError(2, null)
        }
    }


    /**
     * Each layout from getGridLayouts(0, layoutType) is wrapped as a GridPickerItem with a null
     * second argument and added to regular. The success pair carries list first and regular
     * second, with custom passed as the separate custom list; only regular is filled by the loop.
     */
    suspend fun loadLayouts(layoutType: Int, sessionSwitcher: Boolean = true): Deferred<LayoutListResult?> {
        return suspendAsync(Dispatchers.IO) { context, cont ->
            val list = ArrayList<PickerItem.GridPickerItem>()
            val regular = ArrayList<PickerItem.GridPickerItem>()
            val custom = ArrayList<PickerItem.GridPickerItem>()

            val layouts = LayoutResourcesViewModel.getGridLayouts(0, layoutType)

            for (layoutInfo in layouts) {
                val item = PickerItem.GridPickerItem(layoutInfo, null)
                val packId = item.packId
                GridShapeType.PACK_SHAPE.value

                regular.add(PickerItem.GridPickerItem(layoutInfo, null))
            }
            cont.resume(LayoutListResult.LayoutListSuccess(Pair(list, regular), custom))
        }
    }

    /**
     * Published on layoutList; observers tell success from error by subtype.
     */
    sealed class LayoutListResult {
        class LayoutListSuccess(val result: Pair<ArrayList<PickerItem.GridPickerItem>, ArrayList<PickerItem.GridPickerItem>>,
                                val customLayouts: ArrayList<PickerItem.GridPickerItem>) : LayoutListResult()

        class LayoutListError(private val code: Int, private var error: Exception?) : LayoutListResult()
    }


    /**
     * Every state carries the session of its request because all downloads share one downloadState
     * LiveData, where a newer value replaces an older one.
     */
    sealed class DownloadState(val session: String) {
        class DownloadStarted(session: String) : DownloadState(session)
        class DownloadProgress(session: String, val progress: Int) : DownloadState(session)
        class DownloadSuccess(val result: String, session: String, private val archivesUrl: String, private val decompressPath: String, private val save: String) : DownloadState(session)
        class DownloadError(session: String, val errorCode: Int, val exception: Throwable) : DownloadState(session)
    }

    val layoutList = MutableLiveData<LayoutListResult?>()
    val downloadState = MutableLiveData<DownloadState?>()

    private lateinit var iabPgService: IabApi

    /**
     * Initializers and init blocks run in source order, so iabPgService is set during
     * construction, before any method can reach validateProductUrl.
     */
    init {
        iabPgService = IabApiFactory().create(TheApplication.getAppContext())
    }

    private val downloaderMap = HashMap<String, DownloadTask>()

    /**
     * Format template whose %d and %s placeholders take, in order, the new flag, country, locale,
     * version and platform version.
     */
    private val layoutUrl = getApiUrl() + "/v1/layout?ml=1&new=%d&country=%s&locale=%s&version=%s&platform=android&platform_version=%s" + getTestQueryParam()

    private val unlockFileKey = "layout_unlock_file"
    private val checkCycleKey = "layout_check_cycle"
    private val layoutKey = "layout"
    private val layoutInfoKey = "layout_info"
    private val layoutDirectory = ResourceUtils.resourcesRoot + "/.layout/"


    /**
     * Default no-op listener whose constructor parameters are not stored, so a subclass such as
     * the one in downloadFile must capture cont itself and override the callbacks it needs.
     */
    open class DownloadListenerAdapter constructor(cont: Continuation<DownloadState>, session: String) : DownloadTask.Listener {
        override fun onSuccess(result: String?) {

        }

        override fun onProgress(progress: Int) {

        }

        override fun onError(code: Int, e: Exception) {

        }
    }
}
