/*
 * Turns the text typed in the host editor into a social sticker watermark for a StickerItem2. It
 * renders a temporary text item, strips line breaks, renames the item, and creates the social item
 * through FragmentWatermark. The new item's attributes are saved to the watermark model; then
 * stored name attributes are applied, the Sticker grid is saved and enabled, and the item is
 * attached.
 */
package com.bravonex.app.watermark.ui

import com.bravonex.app.release.EditorHost
import com.bravonex.app.watermark.createTextItemFromView
import com.bravonex.app.watermark.stripLineBreaks
import com.bravonex.app.watermark.marker.Marker
import com.bravonex.app.watermark.model2.StickerItem2
import com.bravonex.app.watermark.model2.ItemType as WaterMarkItemType
import com.bravonex.app.watermark.state.Mode

/**
 * 社交水印创建协程。
 */
internal suspend fun createSocialWatermark(
    watermark: FragmentWatermark,
    host: EditorHost,
    item: StickerItem2
) {
    // Ends with nothing created when no temporary item can be built.
    val tempItem = createTextItemFromView(watermark.context, host) ?: return
    val renderJob = FragmentWatermark.requestTextResultFor(watermark, tempItem)
    renderJob.await()
    val stripped = stripLineBreaks(tempItem.text)
    // Null or empty text after stripping stops here, leaving item.name unchanged.
    if (stripped.isNullOrEmpty()) return
    // The name is set before createSocialItemFor is called, unlike the text routine, which renames
    // only after success.
    item.name = stripped
    val social = FragmentWatermark.createSocialItemFor(watermark, item)
    if (social != null) {
        val saverModel = FragmentWatermark.getWatermarkModel(watermark)
        // Saves the new item's text attributes before any stored name attributes are applied.
        saverModel?.setWaterMarkItemSaverClient(item.id, item.getType().value, social.getTextAttributes())
        val attribModel = FragmentWatermark.getWatermarkModel(watermark)
        val attribute = attribModel?.getNameAttrib(item.id)
        social.labelText = stripped
        social.setFontPath(social.labelText)
        // Alpha defaults to 255 when no name attribute is stored for this id.
        social.alpha = attribute?.alpha ?: 255
        if (attribute != null) {
            social.applyTextItemAttrib(watermark.context!!, attribute, false)
        }
        // The cast throws if the model is non-null but not a Marker.
        social.setStyleListener(FragmentWatermark.getWatermarkModel(watermark) as Marker?)
        social.applyWatermark(true, item.id, FragmentWatermark.getWatermarkModel(watermark)?.getNameAttrib(item.id))
        val grid = FragmentWatermark.getFragments(watermark)[WaterMarkItemType.Sticker]
        if (grid != null) {
            grid.saveItems()
            // offer does not suspend, so the routine never blocks here.
            grid.eventChannel?.offer(Mode.Enabled)
        }
        FragmentWatermark.attachSocialItemFor(watermark, item, social)
    } else {
        FragmentWatermark.logErrorFor(watermark, "createWaterMarkSocial fail")
    }
}
