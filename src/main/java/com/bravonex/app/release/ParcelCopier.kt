/*
 * Creates, copies, restores and saves the overlay items that sit in an editor's item host:
 * watermark images, logos, name and social text, and plain text. addWatermarkItem duplicates an
 * existing item up to a limit for its kind. getSavedWatermarkItems reads stored entries from
 * WatermarkRepository, filters them by premium state, rescales their offsets and sends each style
 * to a restore path that builds the item, registers a saver on the Marker and adds it through
 * addItemIfUnderLimit. saveWatermarkItems does the reverse and writes each item's attributes and
 * canvas size back to the repository. Stored attributes are often deep-copied through Gson or a
 * Parcel before an item gets them.
 */
@file:JvmName("ParcelCopier")
package com.bravonex.app.release

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.Layout
import android.widget.Toast
import com.google.gson.Gson
import com.bravonex.app.R
import com.bravonex.app.iab.IabUtils
import com.bravonex.app.pref.PrefClassProperty
import com.bravonex.app.release.attribute.AlphaItemAttrib
import com.bravonex.app.release.model2.LayerParams
import com.bravonex.app.release.model2.TextLayerParams
import com.bravonex.app.release.text.TextTemplateViewModel
import com.bravonex.app.release.textitem.TextItem2
import com.bravonex.app.watermark.createTextItem
import com.bravonex.app.watermark.data.WatermarkRepository
import com.bravonex.app.watermark.model.WaterMarkLogoItem
import com.bravonex.app.watermark.model.WaterMarkNameItem
import com.bravonex.app.watermark.model.WaterMarkOriginalItem
import com.bravonex.app.watermark.model.WaterMarkSaveItem
import com.bravonex.app.watermark.model.WaterMarkSocialItem
import com.bravonex.app.watermark.model2.ItemType
import com.bravonex.app.watermark.model2.WatermarkIds
import com.bravonex.app.watermark.marker.Marker
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.isNotNull
import com.bravonex.baselib.watermark.WatermarkInfo
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Limit on items counted under Mode.Failed; the watermark copy and restore paths stop adding once
 * the count reaches it.
 */
val maxContainerItems = 10

/**
 * Limit for duplicated text items, counted under Mode.Enabled instead.
 */
private val maxTextItems = 15

/**
 * Preference-backed flag, true until applyDefaultBackground clears it, so the default background
 * is set at most once per stored preference.
 */
private var firstTimeToBiznySingleMode by PrefClassProperty(Placeholder::class.java, Boolean::class.java, true)

/**
 * Returns Status.Idle when a copy was made and Status.Valued carrying the limit when the count is
 * already at it. It returns Status.Ready when item is neither a watermark nor a text item. The
 * watermark branch is tested first, so a WaterMarkNameItem is always checked against
 * maxContainerItems and never against maxTextItems.
 */
fun addWatermarkItem(item: BaseItem, baseItemType: Mode, photoViewContainer: EditorHost, fromGallery: Boolean): Status {
    var itemCopy: BaseItem? = null
    var status: Status = Status.Ready
    if(item is WatermarkItem || item is WaterMarkNameItem) {
        val count = photoViewContainer.itemHost.getItemsCount(Mode.Failed)
        // Example: with 10 items already counted, 10 < 10 fails, nothing is added and the caller
        // gets Status.Valued(10).
        if(count < maxContainerItems) {
            val context = item.context
            // The !! makes a null context throw a NullPointerException here rather than produce a
            // copy.
            itemCopy = item.duplicate(context!!)
            // For name items, style and then layout are copied onto the duplicate, in the same
            // order the text branch uses.
            if(item is WaterMarkNameItem && itemCopy is WaterMarkNameItem) {
                val textCopy = itemCopy as TextItem
                item.copyStyleTo(textCopy)
                item.copyLayoutTo(textCopy)
            }
            status = Status.Idle
        } else {
            status = Status.Valued(maxContainerItems)
        }
    } else if (item is TextItem) {
        val count = photoViewContainer.itemHost.getItemsCount(Mode.Enabled)
        if(count < maxTextItems) {
            val context = item.context
            // duplicateText makes the copy, and then style and layout are copied onto it.
            val textCopy = item.duplicateText(context!!)
            itemCopy = textCopy
            item.copyStyleTo(textCopy)
            item.copyLayoutTo(textCopy)
            status = Status.Idle
        } else {
            status =  Status.Valued(maxTextItems)
        }
    }
    val itemHost = photoViewContainer.itemHost
    // Nothing is added when the item type is neither watermark nor text or when a limit was hit,
    // since itemCopy stays null.
    if(itemHost != null && itemCopy != null) {
        // A copy made from the gallery becomes the only selected item, because the host's earlier
        // selection is cleared first.
        if(fromGallery) {
            itemHost.clearSelectedStatus()
            itemCopy.setSelected(true)
        }
        // Shifts the copy by 20 on both axes so it does not sit exactly over the item it came
        // from.
        itemCopy.moveBy(20F, 20F)

        // Added first and then raised, so the copy draws above every item already in the host.
        itemHost.addItem(itemCopy)
        itemHost.bringItemToFront(itemCopy)
    }
    return status
}

/**
 * If item, editorHost or its itemHost is null, nothing happens. Otherwise the item is added and
 * raised while fewer than maxContainerItems are counted under Mode.Failed. At the limit the item
 * is dropped and only a short toast is shown. consume becomes the added item's selected state and
 * defaults to false.
 */
private fun addItemIfUnderLimit(item: BaseItem?, context: Context?, viewModel: Marker?, editorHost: EditorHost?, consume: Boolean = false) {
    item?.let { item ->
        editorHost?.let { editor ->
            editor.itemHost?.let { itemHost ->
                val count = itemHost.getItemsCount(Mode.Failed)
                if(count < maxContainerItems) {
                    itemHost.addItem(item)
                    itemHost.bringItemToFront(item)
                    item.setSelected(consume)
                } else {
                    Toast.makeText(context, R.string.photo_timil_xam_kramretaw, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}

/**
 * Builds a watermark item sized to the host. ItemType.Image gives a WaterMarkLogoItem loaded from
 * imagePath, with waterMark passed to setImage. Every other type gives a WaterMarkOriginalItem.
 * Both take the info, the host's layout width and height, and finally applyWatermark with the
 * info's id and attributes, which may be null. The item is returned without being added to the
 * host.
 */
fun createWatermarkItem(item: WatermarkInfo, type: ItemType, imagePath: String, container: EditorHost, attributes: LayerParams? = null, waterMark: Boolean = false): WatermarkItem {
    var watermarkItem: WatermarkItem
    var watermarkId: Int
    if(type == ItemType.Resource) {
        watermarkId = item.id
        watermarkItem = WaterMarkOriginalItem(TheApplication.getAppContext())
        watermarkItem.setWatermarkInfo(item)
    } else if(type == ItemType.Image) {
        watermarkId = item.id
        watermarkItem = WaterMarkLogoItem(TheApplication.getAppContext())
        watermarkItem.setImage(imagePath, waterMark)
        watermarkItem.setWatermarkInfo(item)
    } else {
        watermarkId = item.id
        watermarkItem = WaterMarkOriginalItem(TheApplication.getAppContext())
        watermarkItem.setWatermarkInfo(item)
    }
    watermarkItem.setContainerWidth(container.itemHost.layoutParams.width)
    watermarkItem.setContainerHeight(container.itemHost.layoutParams.height)
    watermarkItem.applyWatermark(true, watermarkId, attributes)
    return watermarkItem
}

// Name item update
private fun addNameWatermark(item: WaterMarkNameItem, context: Context?, viewModel: Marker?, container: EditorHost?) {
    // Forwards the name item to addItemIfUnderLimit only when a container is given; selection
    // stays at the default false.
    container?.let { host ->
        item.let {
            addItemIfUnderLimit(item, context, viewModel, host)
        }
    }
}

// Social item update
private fun addSocialWatermark(context: Context?, item: WaterMarkSocialItem, viewModel: Marker?, container: EditorHost?) {
    // Same as the name path: the item is added under the container limit only when a container is
    // given, and it stays unselected.
    container?.let { host ->
        item.let {
            addItemIfUnderLimit(item, context, viewModel, host)
        }
    }
}

/**
 * Returns null when context or container is missing. Otherwise it wraps a fresh WatermarkItem in a
 * name item and copies the info with id and scale kept and the two middle fields set to 0. Content
 * is set before the size is applied and the styled text is drawn. The default state is captured
 * last, after drawing, so it holds the set text and font.
 */
private fun createNameItem(info: WatermarkInfo, context: Context?, nameString: String, viewModel: Marker?, container: EditorHost?): WaterMarkNameItem? {
    context?.let { c ->
        val watermark = WatermarkItem(c)
        val nameItem = WaterMarkNameItem(c, watermark)
        val nameInfo = WatermarkInfo(info.id, 0 , 0 , info.scale)

        nameItem.applyInfo(nameInfo)
        container?.let { host ->
            nameItem.setContainerWidth(host.itemHost.layoutParams.width)
            nameItem.setContainerHeight(host.itemHost.layoutParams.height)

            // When the item asks for a default font, Pacifico is looked up; if getFontId returns
            // 0, no font is applied.
            if (nameItem.needsDefaultFont()) {
                val fontId = TextTypefaceUtils.getInstance(c).getFontId("Pacifico")
                if(fontId != 0) { nameItem.applyFont(fontId) }
            }
            nameItem.setContent(nameString)
            nameItem.setSize(nameItem.width, nameItem.height)
            nameItem.sourceBitmap
            nameItem.drawStyleText()
            nameItem.defaultState = nameItem.captureState()

            return nameItem
        }
    }
    return null
}

/**
 * Wraps an empty text item, sized to the host, in a WaterMarkSocialItem. It copies the info's id,
 * icon resource, resource id and scale, and returns null when container or context is missing.
 */
private fun createSocialItem(info: WatermarkInfo, context: Context?, viewModel: Marker?, container: EditorHost?): WaterMarkSocialItem? {
    container?.let { host ->
        context?.let { c ->
            val textItem = createTextItem(c, "", host.itemHost.layoutParams.width, host.itemHost.layoutParams.height)
            val socialItem = WaterMarkSocialItem(c, textItem as TextItem2)
            socialItem.resourceId = info.resourceId
            val socialInfo = WatermarkInfo(info.id, info.iconResId , info.resourceId , info.scale)
            socialItem.setWatermarkInfo(socialInfo)
            socialItem.setContainerWidth(host.itemHost.layoutParams.width)
            socialItem.setContainerHeight(host.itemHost.layoutParams.height)
            return socialItem
        }
    }
    return null
}

/**
 * Restores a social item. It sets the label and font path, applies the stored alpha and text
 * attributes, and passes a Gson copy to applyWatermark. It then makes the Marker its style
 * listener, registers the item's text attributes under ItemType.Sticker and adds the item under
 * the container limit. If createSocialItem returns null, nothing happens.
 */
fun applySocialWatermark(item: WatermarkInfo, context: Context, name: String, baseItemAttrib: LayerParams, waterMarkViewModel: Marker, photoViewContainer: EditorHost) {
    val socialItem = createSocialItem(item, context, waterMarkViewModel, photoViewContainer)

    socialItem?.let { it ->
        it.labelText = name
        // The font path is taken from the item's own labelText value after the text is set.
        it.setFontPath(it.labelText)
        // A cast, not a check: any LayerParams that is not a TextLayerParams throws
        // ClassCastException here.
        val attr = baseItemAttrib as TextLayerParams
        it.alpha = attr.alpha
        it.applyTextItemAttrib(context, attr, false)
        val watermarkId = item.id
        // Deep copy through Gson so the item does not share the stored attributes
        val gson = Gson()
        // The JSON is read back as TextLayerParams, so the copy keeps the text fields even though
        // it is typed as LayerParams.
        val attrCopy: LayerParams = gson.fromJson(gson.toJson(attr as LayerParams), TextLayerParams::class.java)
        it.applyWatermark(true, watermarkId, attrCopy)
        it.setStyleListener(waterMarkViewModel)
        waterMarkViewModel.setWaterMarkItemSaverClient(item.id, ItemType.Sticker.value, it.getTextAttributes())
        addSocialWatermark(context, it, waterMarkViewModel, photoViewContainer)
    }
}

/**
 * Restores a name item. It sets the name and text, applies the style and centers the text only for
 * WatermarkIds.altId. It then applies a copied set of attributes with the flag true, registers the
 * item's own params under ItemType.Text and adds the item under the container limit.
 */
fun applyNameWatermark(item: WatermarkInfo, context: Context, name: String, baseItemAttrib: LayerParams, waterMarkViewModel: Marker, photoViewContainer: EditorHost) {
    val nameItem = createNameItem(item, context, name, waterMarkViewModel, photoViewContainer)
    nameItem?.let { it ->
        val attr = baseItemAttrib as TextLayerParams
        it.watermarkName = name
        it.setText(name)
        it.updateText(name)
        it.applyStyle()
        if(item.id == WatermarkIds.altId) {
            it.setAlignment(Layout.Alignment.ALIGN_CENTER)
        }
        // Deep copy through Gson so the item does not share the stored attributes
        val gson = Gson()
        // When the copy comes back null, applyTextItemAttrib is skipped and the item keeps the
        // style it already has.
        val attrCopy: TextLayerParams? = gson.fromJson(gson.toJson(attr as LayerParams), TextLayerParams::class.java)
        attrCopy?.let { copy ->
            it.applyTextItemAttrib(context, copy, true)
        }
        // The saver goes on the params the item holds (the copy), so its later edits are saved.
        waterMarkViewModel.setWaterMarkItemSaverClient(item.id, ItemType.Text.value, it.textItemAttrib)
        addNameWatermark(it, context, waterMarkViewModel, photoViewContainer)
    }
}

/**
 * Restores a resource watermark and marks it as a watermark when asked. Its listener is registered
 * with the Marker under ItemType.Resource only when that listener is an AlphaItemAttrib. Here the
 * stored attributes object itself goes to the item, with no Gson copy.
 */
private fun restoreLogoWatermark(info: WatermarkInfo, context: Context?, nameString: String, baseItemAttrib: LayerParams?, viewModel: Marker?, container: EditorHost?, waterMark: Boolean = false) {
    container?.let { host ->
        val attr = baseItemAttrib as AlphaItemAttrib
        var item = createWatermarkItem(info, ItemType.Resource, "",  host, attr as LayerParams)
        if(waterMark) {
            item.markAsWatermark()
        }
        attr.let {
            item.listener?.let { attribItem ->
                if(attribItem is AlphaItemAttrib) {
                    viewModel?.let {
                        it.setWaterMarkItemAlphaSaverClient(info.id, ItemType.Resource.value, attribItem)
                    }
                }
            }
        }
        addItemIfUnderLimit(item, context, viewModel, container)
    }
}

/**
 * Restores an image logo built from nameString as the image path and a Gson copy of the
 * attributes. It registers the item's AlphaItemAttrib listener under ItemType.Image, sets the
 * stored alpha and adds the item under the container limit. A null info or container does nothing.
 */
private fun restoreAlphaWatermark(info: WatermarkInfo?, context: Context?, nameString: String, baseItemAttrib: LayerParams?, viewModel: Marker?, container: EditorHost?) {
    info?.let { watermarkInfo ->
        container?.let { host ->
            val attr = baseItemAttrib as AlphaItemAttrib
            // Deep copy through Gson so the item does not share the stored attributes
            val gson = Gson()
            // Read back as plain LayerParams, so fields that belong only to a subclass do not
            // reach the copy.
            val attrCopy: LayerParams = gson.fromJson(gson.toJson(attr as LayerParams), LayerParams::class.java)
            var item = createWatermarkItem(watermarkInfo, ItemType.Image, nameString,  host, attrCopy, false)
            attr.let {
                item.listener?.let { attribItem ->
                    if(attribItem is AlphaItemAttrib) {
                        viewModel?.let {
                            it.setWaterMarkItemAlphaSaverClient(info.id, ItemType.Image.value, attribItem)
                        }
                    }
                }
            }
            item.alpha = attr.alpha
            addItemIfUnderLimit(item, context, viewModel, container)
        }
    }
}

/**
 * Restores every allowed saved entry into photoViewContainer and returns the whole loaded list,
 * including entries the premium filter skipped. It returns null only when nothing is stored and
 * the user is not premium; a premium user with nothing stored gets an empty list.
 */
fun getSavedWatermarkItems(context: Context, waterMarkViewModel: Marker, photoViewContainer: EditorHost): List<WaterMarkSaveItem>? {

    // A null load from the repository is treated as an empty list.
    val items = WatermarkRepository.loadSavedItems() ?: arrayListOf()
    if (items.size == 0 && !IabUtils.isPremiumUser()) {
        return null
    }

    val isPremium =IabUtils.isPremiumUser()
    items.forEach {
        // Items that need a premium account are skipped for other users
        if(!isPremium && (it.style == ItemType.Sticker && !WatermarkRepository.isLockedId(it.itemId)
                    || it.style == ItemType.Text && (it.itemId != WatermarkIds.secondaryId && it.itemId != WatermarkIds.altId)
                    || it.style == ItemType.Image && (!WatermarkRepository.isLimitedMode() || it.itemId != 5000)))
        {
            // For a non-premium user, a Sticker entry passes only with a locked id, and a Text
            // entry only with secondaryId or altId. An Image entry passes only in limited mode
            // with item id 5000. Resource entries always pass.
            return@forEach
        }
        // The offsets are pixels of the canvas they were saved on: scaled to this one, the item keeps
        // its place on it (entries saved without that size keep their pixels).
        if (it.canvasWidth > 0 && it.canvasHeight > 0) it.attrib?.let { attr ->
            attr.offsetX *= photoViewContainer.itemHost.layoutParams.width / it.canvasWidth.toFloat()
            attr.offsetY *= photoViewContainer.itemHost.layoutParams.height / it.canvasHeight.toFloat()
        }
        if( it.style == ItemType.Text && it.watermarkInfo.isNotNull() && it.attrib.isNotNull()) {
            applyNameWatermark(it.watermarkInfo!!, context, it.itemName, it.attrib!!, waterMarkViewModel, photoViewContainer)
        } else if(it.style == ItemType.Sticker && it.watermarkInfo.isNotNull() && it.attrib.isNotNull()) {
            // Takes the resource id from the current social list by matching the item id; with no
            // match the stored id stays.
            for (social in WatermarkRepository.copySocialItems()) {
                if(social.id == it.itemId) {
                    it.watermarkInfo!!.resourceId = social.resId
                    break
                }
            }
            applySocialWatermark(it.watermarkInfo!!, context, it.itemName, it.attrib!!, waterMarkViewModel, photoViewContainer)
        } else if(it.style == ItemType.Image && it.watermarkInfo.isNotNull() && it.attrib.isNotNull()) {
            restoreAlphaWatermark(it.watermarkInfo!!, context, it.imagePath, it.attrib!!, waterMarkViewModel, photoViewContainer)
        } else if(it.style == ItemType.Resource && it.watermarkInfo.isNotNull() && it.attrib.isNotNull()) {
            // Takes the resource id from the current watermark infos by matching the item id; with
            // no match the stored id stays.
            for (resource in WatermarkRepository.copyWatermarkInfos()) {
                if(resource.id == it.itemId) {
                    it.watermarkInfo!!.resourceId = resource.resId
                    break
                }
            }
            restoreLogoWatermark(it.watermarkInfo!!, context, it.itemName, it.attrib!!, waterMarkViewModel, photoViewContainer)
        }
    }


    return items
}

/**
 * Replaces the stored entries with one entry per supported item, and a null list saves an empty
 * one. Other item types are skipped. WaterMarkLogoItem is a WatermarkItem, as createWatermarkItem
 * returns it as one. Its branch must therefore stay above the WatermarkItem branch, or logos would
 * be saved without their image path and position.
 */
fun saveWatermarkItems(list: List<BaseItem>?) {
    val itemsToSave = ArrayList<WaterMarkSaveItem>()
    list?.forEach {
        when (it) {
            is WaterMarkNameItem -> {
                val nameItem = it

                // Name items save their textAttributes as they stand; their position is not
                // refreshed from the item here.
                nameItem.textAttributes.let { attr ->
                    attr.enable()

                    // Each item is saved with its type, name or text, info and canvas size; a logo also with its image path.
                    itemsToSave.add(WaterMarkSaveItem(nameItem.watermarkType, nameItem.watermarkName, nameItem.watermarkInfo, attr, "", nameItem.canvasWidth, nameItem.canvasHeight))
                }
            }
            is WaterMarkSocialItem -> {
                val socialItem = it

                socialItem.getTextAttributes().let { attr ->
                    attr.enable()
                    // The handle's own place, size and turn, not those of the hidden text it wraps.
                    attr.offsetX = socialItem.centerX
                    attr.offsetY = socialItem.centerY
                    attr.scale = socialItem.scale
                    attr.rotation = socialItem.rotation
                    attr.valid = true

                    itemsToSave.add(WaterMarkSaveItem(socialItem.infoType,socialItem.labelText, socialItem.watermarkInfoRef, attr, "", socialItem.canvasWidth, socialItem.canvasHeight))
                }
            }
            is WaterMarkLogoItem -> {
                val logoItem = it
                logoItem.listener?.let { attr ->
                    attr.enable()
                    // The logo's own place, size and turn, marked valid so the next collage places it by them.
                    attr.offsetX = logoItem.centerX
                    attr.offsetY = logoItem.centerY
                    attr.scale = logoItem.scale
                    attr.rotation = logoItem.rotation
                    attr.valid = true
                    itemsToSave.add(WaterMarkSaveItem(logoItem.infoType,"", logoItem.watermarkInfoRef, attr, logoItem.imagePath, logoItem.canvasWidth, logoItem.canvasHeight))
                }
            }
            is WatermarkItem -> {
                val watermarkItem = it
                watermarkItem.listener?.let { attr ->
                    attr.enable()
                    itemsToSave.add(WaterMarkSaveItem(watermarkItem.infoType,"", watermarkItem.watermarkInfoRef, attr, "", watermarkItem.canvasWidth, watermarkItem.canvasHeight))
                }
            }
        }
    }
    WatermarkRepository.saveSavedItems(itemsToSave)
}

// Deep-copies a Parcelable by writing it to a Parcel and reading it back
fun <T> copyParcelable(input: Parcelable): T {
    // The parcel comes from the pool and is recycled in finally, whether or not the read succeeds.
    var parcel: Parcel? = null
    try {
        parcel = Parcel.obtain()
        parcel!!.writeParcelable(input, 0)
        // Rewinds to the start so the read sees what was just written; the input's own class
        // loader is used to rebuild it.
        parcel.setDataPosition(0)
        @Suppress("UNCHECKED_CAST")
        return parcel.readParcelable<Parcelable>(input.javaClass.classLoader) as T
    } finally {
        parcel!!.recycle()
    }
}

/**
 * For each plain text item with non-empty text, it copies the item's current look and placement
 * into the item's own textItemAttrib. It then hands the text and those attributes to
 * TextTemplateViewModel as a recent entry. The work runs in GlobalScope on the default dispatcher,
 * so the caller does not wait, and the items are read off the calling thread.
 */
fun saveTextItemAttrib(items: List<BaseItem>) {
    GlobalScope.launch {
        items.forEach {
            // Watermark name items are not recorded
            if (!(it is WaterMarkNameItem) && it is TextItem) {
                val item = it
                if (!item.getText().isNullOrEmpty()) {
                    item.textItemAttrib.editName = item.getText()
                    item.textItemAttrib.fontIndex = item.fontIndex
                    item.textItemAttrib.fontName = item.fontName ?: ""
                    item.textItemAttrib.textForegroundColor = item.textColor
                    item.textItemAttrib.textShadowColor = item.shadowColor
                    item.textItemAttrib.textStrokeColor = item.strokeColor
                    item.textItemAttrib.strokeScale = item.strokeScale
                    item.textItemAttrib.radius = item.shadowRadius
                    item.textItemAttrib.enableShadowLayout = item.shadowEnabled
                    item.textItemAttrib.shadowOffsetX = item.shadowDx
                    item.textItemAttrib.shadowOffsetY = item.shadowDy
                    item.textItemAttrib.enableBackground = item.backgroundEnabled
                    item.textItemAttrib.enableStroke = item.strokeEnabled
                    item.textItemAttrib.bgPattern0 = item.bgPattern0
                    item.textItemAttrib.bgPattern1 = item.bgPattern1
                    item.textItemAttrib.bgColor = item.bgColor
                    item.textItemAttrib.bgValueType = item.bgValueType
                    item.textItemAttrib.bgProductId = item.bgProductId
                    item.textItemAttrib.wrap = item.isWrapEnabled
                    item.textItemAttrib.wrapLength = item.wrapLength
                    // Stores the wrap length as a ratio of the item's current width.
                    item.textItemAttrib.wrapRatio = item.wrapLength/it.width
                    item.textItemAttrib.lineSpace = item.lineSpace
                    item.textItemAttrib.letterSpace = item.letterSpace
                    // Alignment is stored as a code: center gives 0x02, opposite gives 0x03, and
                    // normal or any other value gives 0x01.
                    val alignmentValue = when (item.layoutAlignment) {
                        Layout.Alignment.ALIGN_CENTER -> 0x02
                        Layout.Alignment.ALIGN_OPPOSITE -> 0x03
                        else -> 0x01
                    }

                    item.textItemAttrib.alignment = alignmentValue
                    item.textItemAttrib.offsetX = it.positionX
                    item.textItemAttrib.offsetY = it.positionY
                    item.textItemAttrib.rotation = it.rotation
                    item.textItemAttrib.scale = it.scale
                    item.textItemAttrib.bgType = item.bgType

                    TextTemplateViewModel.setRecentTextItem(item.getText(), item.textItemAttrib)
                }
            }
        }
    }
}

/**
 * Only in limited mode and while the stored flag is still true, turns the ImageContainer
 * background on with type 0x02 and background id 0x04. The flag is cleared on every call, so a
 * first call outside limited mode also uses up the one chance.
 */
fun applyDefaultBackground() {
    if (WatermarkRepository.isLimitedMode() && firstTimeToBiznySingleMode) {
        ImageContainer.getInstance().setIsNoBg(false)

        ImageContainer.getInstance().setBgType(0x02)
        ImageContainer.getInstance().setBackgroundId(0x04)
    }

    firstTimeToBiznySingleMode = false
}
