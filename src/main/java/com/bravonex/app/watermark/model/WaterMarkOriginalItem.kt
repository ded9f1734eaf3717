/*
 * A watermark item with no image or text content: createWatermarkBitmap runs the parent's step and
 * returns an empty WatermarkLayer. It holds DefaultLayerParams as its listener. createCopy gives
 * the copy its own params through a Gson JSON round trip and then sets the source's change
 * listener on them. resetToInitial writes the reset center into the params offsets.
 */
package com.bravonex.app.watermark.model

import android.content.Context
import com.google.gson.Gson
import com.bravonex.app.release.BaseItem
import com.bravonex.app.release.WatermarkItem
import com.bravonex.app.release.model2.DefaultLayerParams
import com.bravonex.app.watermark.WatermarkLayer

class WaterMarkOriginalItem(context: Context) : WatermarkItem(context) {

    init {
        listener = DefaultLayerParams()
    }

    override fun copyItem(context: Context): BaseItem = createCopy(context)

    /**
     * The parent's setup runs first and its returned layer is discarded; the new layer has no
     * bitmap set.
     */
    override fun createWatermarkBitmap(frameW: Float, frameH: Float, baseSize: Float): WatermarkLayer {
        super.createWatermarkBitmap(frameW, frameH, baseSize)
        return WatermarkLayer()
    }

    override fun createCopy(context: Context): WatermarkItem {
        val copy = WaterMarkOriginalItem(context).apply {
            this@WaterMarkOriginalItem.copyStateTo(context, this)
            listener = this@WaterMarkOriginalItem.listener?.let {
                val gson = Gson()
                val json = gson.toJson(it)
                gson.fromJson(json, DefaultLayerParams::class.java)
            }
            this@WaterMarkOriginalItem.listener?.changeListener?.let { listener ->
                this.listener?.changeListener = listener
            }
        }
        return copy
    }

    override fun resetToInitial() {
        super.resetToInitial()
        // The listener offsets are synced with the reset item's center (what they hold, as in
        // setSize) before observers are notified.
        listener?.offsetX = centerX
        listener?.offsetY = centerY
        listener?.notifyChange()
    }
}
