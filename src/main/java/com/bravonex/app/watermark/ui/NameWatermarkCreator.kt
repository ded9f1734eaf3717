/*
 * Turns the text typed in the host editor into a text watermark for a given TextItem2. It builds a
 * temporary item, waits for its render, strips line breaks, then creates and styles the watermark
 * through FragmentWatermark. Attributes are read from and saved to the watermark model keyed by
 * item id and type value; then the Text grid is saved and enabled and the watermark is attached.
 */
package com.bravonex.app.watermark.ui

import android.text.Layout
import com.bravonex.app.release.EditorHost
import com.bravonex.app.release.model2.TextLayerParams
import com.bravonex.app.watermark.createTextItemFromView
import com.bravonex.app.watermark.stripLineBreaks
import com.bravonex.app.watermark.model2.TextItem2
import com.bravonex.app.watermark.model2.ItemType as WaterMarkItemType
import com.bravonex.app.watermark.state.Mode

/**
 * 名称水印创建协程。
 */
internal suspend fun createNameWatermark(
    watermark: FragmentWatermark,
    host: EditorHost,
    item: TextItem2
) {
    // Ends with nothing created when no temporary item can be built.
    val tempItem = createTextItemFromView(watermark.context, host) ?: return
    val renderJob = FragmentWatermark.requestTextResultFor(watermark, tempItem)
    // Waits so tempItem.text holds the rendered result before it is read.
    renderJob.await()
    val stripped = stripLineBreaks(tempItem.text)
    // Text that is null or empty after stripping creates no watermark and logs nothing.
    if (stripped.isNullOrEmpty()) return
    val waterMark = FragmentWatermark.createWaterMarkTextFor(watermark, item, stripped, 0.5f)
    if (waterMark != null) {
        // Stored attributes are applied first, then the resulting attributes are saved back under
        // the same id and type key.
        val textAttrib = FragmentWatermark.getWatermarkModel(watermark)?.getWaterMarkItemSaverClient(item.id, item.getType().value)
        waterMark.setOnStyleApplied(textAttrib)
        val saveTextAttrib = waterMark.textAttributes
        if (saveTextAttrib != null) {
            FragmentWatermark.getWatermarkModel(watermark)?.setWaterMarkItemSaverClient(item.id, item.getType().value, saveTextAttrib)
        }
        waterMark.watermarkName = stripped
        waterMark.updateText(stripped)
        val newAttrib = TextLayerParams()
        // The !! throws if the fragment has no context; the fresh TextLayerParams is applied
        // before the random position and style.
        waterMark.applyTextItemAttrib(watermark.context!!, newAttrib, true)
        waterMark.randomizePosition()
        waterMark.applyStyle()
        // Alt-id items are centre aligned after the style is applied.
        if (item.isAltId()) {
            waterMark.alignment = Layout.Alignment.ALIGN_CENTER
        }
        item.name = stripped
        val grid = FragmentWatermark.getFragments(watermark)[WaterMarkItemType.Text]
        if (grid != null) {
            grid.saveItems()
            // offer does not suspend, so this never blocks the routine.
            grid.eventChannel?.offer(Mode.Enabled)
        }
        FragmentWatermark.attachTextItemFor(watermark, item, waterMark)
        FragmentWatermark.updateDeleteVisibilityFor(watermark, WaterMarkItemType.Text)
    } else {
        // A failed creation is only logged; item.name stays unchanged.
        FragmentWatermark.logErrorFor(watermark, "createWaterMarkText fail")
    }
}
