package com.bravonex.app.store.ui

import com.b.a.a.a.l
import com.b.a.a.a.s
import com.b.a.a.a.w
import com.b.a.b.a_2
import com.bravonex.app.resources.font.FontResourceInfo
import com.bravonex.baselib.config.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Handles one finished font download for the item at position in the fragment's font list.
 */
internal class DownloadResultHandler(
    private val fragment: StoreFontFragment,
    private val info: FontResourceInfo,
    private val path: String,
    private val position: Int,
) : (s, w, a_2<ByteArray, l>) -> Unit {

    override fun invoke(
        request: s,
        response: w,
        result: a_2<ByteArray, l>,
    ) {
        val data = result.a()
        val error = result.b()

        // Any error ends handling here, so the request stays in downloadRequests and progress is
        // left unchanged.
        if (error != null) {
            Logger.warn("error: $error")
            return
        }

        if (result is a_2.c_2) {
            // Locks on downloadRequests so removal does not race with other threads adding or
            // removing entries.
            synchronized(fragment.downloadRequests) {
                fragment.downloadRequests.remove(info)
            }
            fragment.onFontDownloaded(info, path)
            // Setting 100 moves the item out of the 0..99 in-progress range used by the view
            // holder.
            info.downloadProgress = 100

            // The adapter must be notified on the main thread because this callback may run
            // elsewhere.
            GlobalScope.launch(Dispatchers.Main) {
                fragment.fontAdapter.notifyItemChanged(position)
            }
        } else if (result is a_2.b_2) {
            Logger.warn("error: ${result.c()}")
        }
    }
}
