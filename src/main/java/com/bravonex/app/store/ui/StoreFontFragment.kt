package com.bravonex.app.store.ui

import com.bravonex.app.iab.IabUtils
import android.app.Activity
import android.content.Context
import android.content.Intent
import com.bravonex.app.R
import com.bravonex.app.release.TextTypefaceUtils
import com.bravonex.app.release.font.FontListViewModel
import com.bravonex.app.resources.font.FontResourceInfo
import com.bravonex.app.resources.font.FontResourceManager
import com.bravonex.app.store.MainThreadListCallback
import com.bravonex.app.store.ui.adapter.BaseResourcesAdapter
import com.bravonex.app.store.ui.adapter.FontSelectAdapter
import com.bravonex.baselib.common.TheApplication
import com.github.kittinunf.fuel.Fuel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File

/**
 * The store's page of fonts (a missing class: written from its callers, the store's page list and
 * DownloadResultHandler). The fonts are the app server's font list; a tap on a font downloads its
 * file into the text panel's fonts folder (progress shows in its row), and using a downloaded font
 * hands it back to the screen that opened the store for it.
 */
class StoreFontFragment : StoreBaseFragment<FontResourceInfo>() {

    /** The fonts being downloaded; DownloadResultHandler drops each when it is done. */
    val downloadRequests: MutableSet<FontResourceInfo> = HashSet()

    lateinit var fontAdapter: FontSelectAdapter

    private val fontListViewModel by lazy { FontListViewModel() }

    override fun getTitle(context: Context, isMainStore: Boolean): CharSequence =
        context.getString(R.string.store_font_title)

    override fun getDescription(context: Context): String = context.getString(R.string.store_font_get_more)

    override fun getSummary(context: Context): String = context.getString(R.string.store_font_no_more)

    override fun getIconResId(): Int = R.drawable.store_font_icon

    override fun getTotalCount(): Int = 0

    override fun getItems(): List<FontResourceInfo>? = FontResourceManager.getInstance().getItems()

    override fun createAdapter(): BaseResourcesAdapter<*> {
        fontAdapter = FontSelectAdapter(requireContext())
        return fontAdapter
    }

    override fun loadPage(page: Int, callback: MainThreadListCallback<FontResourceInfo>) {
        val context = context?.applicationContext ?: return
        GlobalScope.launch(Dispatchers.IO) {
            val fonts = fontListViewModel.queryFontListCo(context, "store$page")
                .map { font -> synchronized(downloadRequests) { downloadRequests.find { it == font } } ?: font } // a running download updates the row shown
            for (font in fonts) {
                if (File(font.resourceDownloadPath).isFile) {
                    font.downloadProgress = 100
                }
            }
            if (fonts.isEmpty()) {
                callback.onFailure(111, null)
            } else {
                callback.onSuccess(fonts)
            }
        }
    }

    override fun isMatching(info: FontResourceInfo): Boolean = FontResourceManager.getInstance().addItem(info)

    override fun handleSelected(info: FontResourceInfo) {
        if (isFragmentGone || info.isDownloadedToLocal || downloadRequests.contains(info)) {
            return
        }
        if (info.type != 0 && !IabUtils.isPremiumUser()) {
            return // a paid font is for premium users: the text panel drops one kept by another user
        }
        val position = adapter.items.indexOf(info)
        val path = info.resourceDownloadPath
        val part = File("$path.${System.nanoTime()}.part") // its own: the same font asked again from the page opened anew meanwhile downloads beside it
        synchronized(downloadRequests) {
            downloadRequests.add(info)
        }
        info.downloadProgress = 0
        fontAdapter.notifyItemChanged(position)
        Fuel.download(info.archivesUrl)
            .fileDestination { _, _ -> part.also { it.parentFile?.mkdirs() } } // the font's name only once it is whole
            .progress { read, total ->
                val percent = if (total > 0) (read * 99 / total).toInt() else info.downloadProgress
                if (percent != info.downloadProgress) { // its row's bar, once a step
                    info.downloadProgress = percent
                    GlobalScope.launch(Dispatchers.Main) { fontAdapter.notifyItemChanged(position) }
                }
            }
            .response(DownloadResultHandler(this, info, path, part, position))
    }

    /** A font's file is in place: it joins the downloaded fonts and the text panel's fonts. */
    fun onFontDownloaded(info: FontResourceInfo, path: String, part: File) {
        part.renameTo(File(path))
        info.archieveState = 2
        info.archivesPath = path
        FontResourceManager.getInstance().addItem(info)
        TextTypefaceUtils.getInstance(TheApplication.getAppContext()).reload() // also when the store was closed before the download ended
    }

    override fun onItemClick(info: Any?) {
        handleSelected(info as FontResourceInfo)
    }

    override fun onBuyClick(info: Any?) {
        handleSelected(info as FontResourceInfo)
    }

    /** Using a downloaded font opens the photo picker from the main page's store, as the other pages' Use; otherwise returns it to the screen that opened the store. */
    override fun onDownloadClick(info: Any?) {
        val activity = activity ?: return
        if (activity.intent.getBooleanExtra("is_from_main_page", false)) {
            openPhotoSelector(false, StoreActivity.TAB_FONT)
            return
        }
        activity.setResult(Activity.RESULT_OK, Intent().putExtra("extra_resource_info", info as FontResourceInfo))
        activity.finish()
    }
}
