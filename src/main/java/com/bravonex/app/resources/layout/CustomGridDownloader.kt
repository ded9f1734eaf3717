/*
 * Downloads a layout package archive over HTTP, unpacks it into a target directory and reports
 * progress, download outcome and extraction outcome to listeners on the main thread. download
 * builds a request and registers a DownloadTask under the package id in taskMap. The request's
 * progress and response callbacks look that entry up by id later, rather than holding the
 * listeners themselves. On success the completion listener runs first, then the archive is
 * unpacked on an IO coroutine and deliverResult notifies the extraction listener and drops the
 * entry. cancelAll cancels every registered request and empties the map, so callbacks that arrive
 * afterwards find no entry and notify nobody.
 */
package com.bravonex.app.resources.layout

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.github.kittinunf.result.Result
import com.bravonex.app.cloud.layouts.CloudLayoutsPackage
import com.bravonex.app.release.model.MaterialLayoutInfo
import com.bravonex.baselib.config.Logger
import com.bravonex.baselib.resources.ResourceUtils
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object CustomGridDownloader {

    /**
     * Keyed by package id, so it holds at most one task per id; its monitor guards registering,
     * cancelling and removing entries.
     */
    private val taskMap: ConcurrentHashMap<Int, DownloadTask> by lazy {
        ConcurrentHashMap<Int, DownloadTask>()
    }

    /**
     * Returns as soon as the request is registered, and all results arrive later through the
     * listeners. Calling it again for an id still in flight replaces that id's entry without
     * cancelling the earlier request, so callbacks from both requests reach the newest listeners.
     */
    fun download(
        info: CloudLayoutsPackage,
        targetFilePath: String,
        targetExtractionPath: String,
        progressListener: ProgressListener,
        completionListener: CompletionListener,
        extractionListener: ExtractionListener
    ) {
        synchronized(taskMap) {
            val targetDir = File(File(targetFilePath).parent)
            try {
                if (!targetDir.exists()) {
                    targetDir.mkdirs()
                }
            } catch (e: IOException) {
                Logger.warn("Failed to create layout directory! Do nothing...")
            }

            // Each download has its own archive: a second download of this id (its cell bound again
            // meanwhile) would otherwise rewrite the file the first one is unpacking.
            val archive = File(targetFilePath + "." + System.nanoTime())
            // The archive path is fixed for this call, so the response handler below deletes or
            // unpacks exactly the file this request wrote.
            val task = Fuel.download(info.path)
                .fileDestination { _, _ -> archive }
                .progress { downloaded, total ->
                    GlobalScope.launch(Dispatchers.Main) {
                        // The listener is read from the map when the progress is delivered, so
                        // progress is dropped once the entry has been removed or cleared.
                        taskMap[info.id]?.progressListener?.onProgress(downloaded, total)
                    }
                }.response { req, resp, result ->
                    val (_, error) = result
                    // A failed transfer deletes the partial archive and reports the HTTP status
                    // code; the entry stays in taskMap, because only deliverResult or cancelAll
                    // remove it.
                    if (error != null) {
                        Logger.warn("error: $error")
                        archive.delete()
                        GlobalScope.launch(Dispatchers.Main) {
                            taskMap[info.id]?.completionListener?.onComplete(
                                DownloadResult.DownloadFailure(error.response.statusCode)
                            )
                        }
                    } else when (result) {
                        is Result.Success -> {
                            // Success
                            val bytes = result.value
                            // Unpacking runs on the IO dispatcher so the file work does not block
                            // the main thread.
                            GlobalScope.launch(Dispatchers.IO) {
                                // Notify completion on the main thread before extracting
                                val job = async(Dispatchers.Main) {
                                    taskMap[info.id]?.completionListener?.let { listener ->
                                        listener.onComplete(
                                            DownloadResult.DownloadSuccess(
                                                info,
                                                targetFilePath
                                            )
                                        )
                                    }
                                }
                                // Waiting here ensures onComplete has run before onExtracted for
                                // the same task, since both are dispatched to the main thread.
                                job.await()
                                val isUnzipSuccessful = ResourceUtils.unzip(
                                    archive.path,
                                    targetExtractionPath
                                )
                                // On success the archive is deleted and the layout is registered
                                // with LayoutResourceManager before the listener is told, so a
                                // listener that queries the manager already sees the new layout.
                                if (isUnzipSuccessful) {
                                    archive.delete()
                                    // The unpacked layout is listed as downloaded.
                                    LayoutResourceManager.getInstance()
                                        .onLayoutDownloaded(MaterialLayoutInfo(info.toRepoLayoutInfo()))
                                    deliverResult(
                                        info,
                                        ExtractionResult.ExtractionSuccess(
                                            info,
                                            targetExtractionPath
                                        )
                                    )
                                } else {
                                    // Cleanup errors are only logged, so the extraction failure
                                    // below, with code -1, is still reported.
                                    try {
                                        archive.delete()
                                    } catch (e: Throwable) {
                                        Logger.warn("Failed to clean up zip file $archive")
                                    }
                                    // Extraction failed!
                                    deliverResult(info, ExtractionResult.ExtractionFailure(-1))
                                }
                            }
                        }
                        is Result.Failure -> {
                            Logger.warn("error: ${result.error}")
                        }
                    }
                }

            // The task is recorded inside the same lock that built the request, so cancelAll
            // cannot run between creating the request and registering it.
            taskMap[info.id] = DownloadTask(
                info.id,
                task,
                progressListener,
                completionListener,
                extractionListener
            )
        }
    }

    /**
     * Holding the lock stops download from adding a task between cancelling and clearing, so every
     * registered request gets cancelled.
     */
    fun cancelAll() {
        synchronized(taskMap) {
            for (task in taskMap) {
                task.value.task.cancel()
            }
            taskMap.clear()
        }
    }

    /**
     * Bundles the cancellable request with the three listeners that its callbacks look up by id.
     */
    class DownloadTask(
        private val taskId: Int,
        val task: CancellableRequest,
        val progressListener: CustomGridDownloader.ProgressListener,
        val completionListener: CustomGridDownloader.CompletionListener,
        val extractionListener: CustomGridDownloader.ExtractionListener
    )

    interface ProgressListener {
        fun onProgress(downloaded: Long, total: Long)
    }

    interface CompletionListener {
        fun onComplete(result: DownloadResult)
    }

    sealed class DownloadResult {
        class DownloadSuccess(private val info: CloudLayoutsPackage, private val filePath: String) :
            DownloadResult()

        class DownloadFailure(private val errorCode: Int) : DownloadResult()
    }

    /**
     * Calls the listener and removes the entry on the main thread under the map lock, as one step;
     * a later result for the same id finds no listener.
     */
    private suspend fun deliverResult(info: CloudLayoutsPackage, result: ExtractionResult) {
        withContext(Dispatchers.Main) {
            synchronized(taskMap) {
                taskMap[info.id]?.extractionListener?.onExtracted(result)
                taskMap.remove(info.id)
            }
        }
    }

    interface ExtractionListener {
        fun onExtracted(result: ExtractionResult)
    }

    sealed class ExtractionResult {
        class ExtractionSuccess(private val info: CloudLayoutsPackage, private val path: String) :
            ExtractionResult()

        class ExtractionFailure(private val errorCode: Int) : ExtractionResult()
    }
}
