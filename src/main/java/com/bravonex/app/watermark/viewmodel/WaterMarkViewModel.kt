/*
 * Backs the watermark editor: it loads the logo, name and social item lists from
 * WatermarkRepository, keeps the latest list of each kind in memory, and writes edits back through
 * the same repository. The reset and refresh methods act only on a list that a get or set call has
 * already cached; they save the whole list and then re-initialize that item's stored attributes.
 * Attribute objects get a change listener that sends an event into a channel. One coroutine,
 * started at construction, drains that channel and saves each change in arrival order. All
 * coroutines run in the view model's own MainScope, which onCleared cancels.
 */
package com.bravonex.app.watermark.viewmodel

import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import com.bravonex.app.R
import com.bravonex.app.iab.IabUtils
import com.bravonex.app.release.attribute.AlphaItemAttrib
import com.bravonex.app.release.model2.LayerParams
import com.bravonex.app.release.attribute.TextItemAttrib
import com.bravonex.app.watermark.data.WatermarkRepository
import com.bravonex.app.watermark.model2.ItemType
import com.bravonex.app.watermark.model2.ResourceItem
import com.bravonex.app.watermark.model2.WatermarkItem2 as WaterMarkListItem
import com.bravonex.app.watermark.model2.ImageItem as WaterMarkLogoListItem
import com.bravonex.app.watermark.model2.TextItem2 as WaterMarkNameListItem
import com.bravonex.app.watermark.model2.StickerItem2 as WaterMarkSocialListItem
import com.bravonex.app.watermark.model2.WatermarkIds
import com.bravonex.app.watermark.model2.titleSuffix
import com.bravonex.app.watermark.marker.Marker
import com.bravonex.baselib.common.TheApplication
import com.bravonex.imagelib.ImageLibPaths
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Implements Marker so editors can hand it attribute objects to persist; its MainScope is separate
 * from viewModelScope, so it is cancelled explicitly in onCleared.
 */
class WaterMarkViewModel : ViewModel(), Marker, CoroutineScope by MainScope() {

    companion object {
        /**
         * Computed once, when the companion is first used, from the application context; logoDir
         * ends in a slash so file names can be appended directly.
         */
        private val appDir = ImageLibPaths.getRootDir(TheApplication.getAppContext())
        private val logoDir = appDir + ImageLibPaths.getWatermarkSubDir() + "/logo/"
    }

    /**
     * Holds the last list loaded or saved for each of Image, Text and Sticker; the reset and
     * refresh methods cast entries back to their concrete list types.
     */
    private val itemsByType = HashMap<ItemType, ArrayList<out WaterMarkListItem>>()

    fun getDefaultItems(): ArrayList<ResourceItem> {
        return WatermarkRepository.copyWatermarkInfos()
    }

    fun getLogoItems(): ArrayList<WaterMarkLogoListItem> {
        val type = ItemType.Image
        val originalItems: ArrayList<WaterMarkLogoListItem>
        // Non-premium users pass true as the first argument; both branches pass the same list
        // holding 0.
        if (!IabUtils.isPremiumUser()) {
            originalItems = WatermarkRepository.loadLogoItems(true, arrayListOf(0))
        } else {
            originalItems = WatermarkRepository.loadLogoItems(false, arrayListOf(0))
        }
        itemsByType[type] = originalItems
        return originalItems
    }

    fun getNameItems(): ArrayList<WaterMarkNameListItem> {
        val type = ItemType.Text
        val originalItems = WatermarkRepository.loadNameItems()
        itemsByType[type] = originalItems
        return originalItems
    }

    fun getSocialItems(): ArrayList<WaterMarkSocialListItem> {
        val type = ItemType.Sticker
        val originalItems: ArrayList<WaterMarkSocialListItem>
        if (!IabUtils.isPremiumUser()) {
            originalItems = WatermarkRepository.loadSocialItems(true)
        } else {
            originalItems = WatermarkRepository.loadSocialItems()
        }
        itemsByType[type] = originalItems
        return originalItems
    }

    fun setLogoItems(items: ArrayList<WaterMarkLogoListItem>) {
        WatermarkRepository.saveLogoItems(items)
        itemsByType[ItemType.Image] = items
    }

    fun setNameItems(items: ArrayList<WaterMarkNameListItem>) {
        WatermarkRepository.saveNameItems(items)
        itemsByType[ItemType.Text] = items
    }

    fun setSocialItems(items: ArrayList<WaterMarkSocialListItem>) {
        WatermarkRepository.saveSocialItems(items)
        itemsByType[ItemType.Sticker] = items
    }

    fun resetLogoItem(id: Int) {
        val logoItems = itemsByType[ItemType.Image] as ArrayList<WaterMarkLogoListItem>?
        var idx = -1
        // Scans the whole list, so if ids repeat, the last match wins; with no cached list or no
        // match, nothing is changed or saved.
        logoItems?.forEachIndexed { index, next -> if (next.id == id) idx = index }
        if (idx >= 0) {
            // Replaces the entry with a freshly built item for the same id, then persists the full
            // list and re-initializes its stored attributes.
            logoItems!![idx] = WaterMarkLogoListItem(id)
            setLogoItems(logoItems)
            // sync logo item
            syncLogoItem(id)
        }
    }

    fun resetNameItem(id: Int) {
        val nameItems = itemsByType[ItemType.Text] as ArrayList<WaterMarkNameListItem>?
        var idx = -1
        nameItems?.forEachIndexed { index, next -> if (next.id == id) idx = index }
        if (idx >= 0) {
            // The rebuilt item gets scale 0.03889f whatever its id.
            var nameItem = WaterMarkNameListItem(id)
            if (id == WatermarkIds.secondaryId) {
                nameItem.scale = 0.03889f
            } else if (id == WatermarkIds.altId) {
                nameItem.scale = 0.03889f
            } else {
                nameItem.scale = 0.03889f
            }
            nameItems!![idx] = nameItem
            setNameItems(nameItems)
            // sync name item
            syncNameItem(id)
        }
    }

    fun refreshSocialItem(id: Int) {
        val items = itemsByType[ItemType.Sticker] as ArrayList<WaterMarkSocialListItem>?

        var idx = -1
        // Social items are matched on resId, not id.
        items?.forEachIndexed { index, next -> if (next.resId == id) idx = index }
        if (idx >= 0) {
            // If the repository has no item for this resId, the cached list stays as it is and
            // nothing is saved.
            WatermarkRepository.findSocialItem(id)?.let {
                items!![idx] = it
                setSocialItems(items)
                syncSocialItem(id)
            }
        }
    }

    fun saveLogoBitmap(id: Int, bitmap: Bitmap): String {
        try {
            // For id 3 the file is logoDir followed by "3.png"; an existing file of that name is
            // overwritten.
            val filePath = logoDir + id + ".png"
            try {
                // Failures here are ignored; if the folder is still missing, opening the stream
                // throws an IOException and the method returns an empty string.
                File(logoDir).mkdirs()
            } catch (ignored: Exception) {
            }

            val fos = FileOutputStream(filePath)
            fos.use {
                // PNG is lossless, so the quality value 100 has no effect; returning inside use
                // closes the stream before the path is handed back.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                return filePath
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // An empty string tells the caller the bitmap was not written.
        return ""
    }

    fun getWaterMarkName(name: String, context: Context): String {
        // An empty name falls back to the localized default string plus titleSuffix; otherwise
        // "Studio" yields "Studio" followed by titleSuffix.
        if (name.isEmpty()) {
            return context.resources.getString(R.string.photo_emanruoy_kramretaw) + titleSuffix
        } else {
            return String.format(Locale.ENGLISH, "%s" + titleSuffix, name)
        }
    }

    fun syncNameItem(id: Int) {
        WatermarkRepository.initNameAttrib(id)
    }

    fun syncLogoItem(id: Int) {
        WatermarkRepository.initLogoAttrib(id)
    }

    fun syncSocialItem(id: Int) {
        WatermarkRepository.initSocialAttrib(id)
    }

    fun getTextAttrib(id: Int): TextItemAttrib = WatermarkRepository.getNameAttrib(id) ?: TextItemAttrib()

    fun getLogoAlphaAttrib(id: Int): AlphaItemAttrib = WatermarkRepository.getLogoAttrib(id)
            ?: AlphaItemAttrib()

    /**
     * Reads the attribute that monitorEvent saves for Resource-type events; if none is stored, a
     * new default AlphaItemAttrib is returned.
     */
    fun getNameAlphaAttrib(id: Int): AlphaItemAttrib = WatermarkRepository.getOriginalAttrib(id)
            ?: AlphaItemAttrib()

    /**
     * Reads from the social attribute store, which monitorEvent fills for Sticker events, and
     * falls back to a new TextItemAttrib.
     */
    fun getNameAttrib(id: Int): TextItemAttrib = WatermarkRepository.getSocialAttrib(id) ?: TextItemAttrib()

    override fun setWaterMarkItemSaverClient(itemId: Int, type: Int, attrib: TextItemAttrib) {
        // Each change launches a coroutine that sends the changed object, cast to TextItemAttrib,
        // into eventChannel; a later call replaces this listener.
        attrib.changeListener = {
            launch {
                eventChannel.send(TextAttribSaverEvent(itemId, type, it as TextItemAttrib))
            }
        }
    }

    override fun setWaterMarkItemAlphaSaverClient(itemId: Int, type: Int, attrib: AlphaItemAttrib) {
        // Follows the same pattern as the text variant, but is wrapped as an alpha event so that
        // monitorEvent routes it to the original or logo store.
        attrib.changeListener = {
            launch {
                eventChannel.send(AlphaAttribSaverEvent(itemId, type, it as AlphaItemAttrib))
            }
        }
    }

    /**
     * Returns the sending lambda instead of installing it; its argument is cast to TextItemAttrib
     * just as in the installed listener.
     */
    fun getWaterMarkItemSaverClient(itemId: Int, type: Int): (LayerParams) -> Unit = {
        launch {
            eventChannel.send(TextAttribSaverEvent(itemId, type, it as TextItemAttrib))
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels the MainScope, which ends the monitorEvent loop and any sends still suspended;
        // changes not yet received are not saved.
        cancel()
    }

    data class TextAttribSaverEvent(val id: Int, val type: Int, val attrib: TextItemAttrib)
    data class AlphaAttribSaverEvent(val id: Int, val type: Int, val attrib: AlphaItemAttrib)

    // attribute change events, saved one by one in monitorEvent()
    private val eventChannel = Channel<Any>()

    init {
        monitorEvent()
    }

    private fun monitorEvent() {
        launch {
            // Runs until the scope is cancelled, since the channel is never closed here.
            for (event in eventChannel) {
                when (event) {
                    is AlphaAttribSaverEvent -> {
                        // Marks the attribute valid before storing it; alpha events whose type is
                        // neither Resource nor Image are marked valid but not saved.
                        event.attrib.valid = true
                        if (event.type == ItemType.Resource.value) {
                            WatermarkRepository.saveOriginalAttrib(event.id, event.attrib)
                        } else if (event.type == ItemType.Image.value) {
                            WatermarkRepository.saveLogoAttrib(event.id, event.attrib)
                        }
                    }
                    is TextAttribSaverEvent -> {
                        event.attrib.valid = true
                        // Text events go to the name store and Sticker events to the social store;
                        // other types are marked valid and dropped.
                        if (event.type == ItemType.Text.value) {
                            WatermarkRepository.saveNameAttrib(event.id, event.attrib)
                        } else if (event.type == ItemType.Sticker.value) {
                            WatermarkRepository.saveSocialAttrib(event.id, event.attrib)
                        }
                    }
                }
            }
        }
    }
}
