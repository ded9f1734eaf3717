/*
 * Handles the end of one font download. On error it removes the font from the fragment's pending
 * set, sets progress to -1, deletes the partial file, then refreshes the row and shows a toast on
 * the main thread. On success it removes the font from the set, passes the file to the fragment,
 * sets progress to 100 and refreshes the row.
 */
package com.bravonex.app.store.ui

import com.bravonex.app.R
import com.bravonex.baselib.common.ToastUtils
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.bravonex.app.resources.font.FontResourceInfo
import com.bravonex.baselib.config.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File

internal class DownloadResultHandler(
    private val fragment: StoreFontFragment,
    private val info: FontResourceInfo,
    private val path: String,
    private val part: File,
    private val position: Int,
) : (Request, Response, Result<ByteArray, FuelError>) -> Unit {

    override fun invoke(
        request: Request,
        response: Response,
        result: Result<ByteArray, FuelError>,
    ) {
        val data = result.component1()
        val error = result.component2()

        // Any error ends the download: the font leaves downloadRequests and its row shows Download
        // again, so a tap can retry it.
        if (error != null) {
            Logger.warn("error: $error")
            // The lock is the collection itself, so any other code that changes it must
            // synchronize on the same object.
            synchronized(fragment.downloadRequests) {
                fragment.downloadRequests.remove(info)
            }
            // -1 is outside 0..99, so FontItemViewHolder draws the row as not downloaded unless
            // the file is already on disk.
            info.downloadProgress = -1
            part.delete()
            // The adapter refresh and the toast are posted to the main thread because this
            // callback may run off it.
            GlobalScope.launch(Dispatchers.Main) {
                fragment.fontAdapter.notifyItemChanged(position)
                ToastUtils.showResource(fragment.context, R.string.photo_deliaf_daolnwod_esab)
            }
            return
        }

        if (result is Result.Success) {
            synchronized(fragment.downloadRequests) {
                fragment.downloadRequests.remove(info)
            }
            fragment.onFontDownloaded(info, path, part)
            // Progress is set after onFontDownloaded, and the row is redrawn after that, so the
            // row never shows a finished font as still in progress.
            info.downloadProgress = 100

            GlobalScope.launch(Dispatchers.Main) {
                fragment.fontAdapter.notifyItemChanged(position)
            }
        } else if (result is Result.Failure) {
            Logger.warn("error: ${result.error}")
        }
    }
}
