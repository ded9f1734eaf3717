/*
 * An image-logo watermark item: setImage records a file path and flag, and createWatermarkBitmap
 * later decodes that file, turned by its EXIF orientation, into a WatermarkLayer whose scale fits
 * the longer side to baseSize. A DefaultLayerParams listener mirrors opacity and reset offsets and
 * notifies observers of each change. createCopy gives the copy its own params through a Gson round
 * trip and keeps the same change listener.
 */
package com.bravonex.app.watermark.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.gson.Gson
import com.bravonex.app.common.util.DisplayUtils
import com.bravonex.app.release.BaseItem
import com.bravonex.app.release.WatermarkItem
import com.bravonex.app.release.model2.DefaultLayerParams
import com.bravonex.app.watermark.WatermarkLayer
import com.bravonex.baselib.bitmap.BitmapUtils
import com.bravonex.baselib.common.ExifUtils
import java.io.File

class WaterMarkLogoItem(context: Context) : WatermarkItem(context) {
    var imagePath: String = ""
        private set
    var logoEnabled: Boolean = false
        private set

    init {
        listener = DefaultLayerParams()
    }

    /**
     * Sets the item's alpha and the params' alpha to the same value, then notifies, so observers
     * see the new opacity.
     */
    fun setOpacity(value: Int) {
        alpha = value
        listener?.alpha = value
        listener?.notifyChange()
    }

    override fun resetToInitial() {
        super.resetToInitial()
        // The listener offsets are synced with the reset item's center (what they hold, as in
        // setSize) so that the params match the item before observers are notified.
        listener?.offsetX = centerX
        listener?.offsetY = centerY
        listener?.notifyChange()
    }

    // Sizes the watermark info to a 70dp wide box with the image's aspect ratio, then loads the bitmap
    private fun loadWatermarkBitmap(path: String): Bitmap? {
        val file = File(path)
        var bitmap: Bitmap? = null

        // When no dimension is returned, the info size is left unchanged and null is returned.
        // Otherwise the height follows the aspect ratio: a first of 1200 and a second of 900 give
        // 900*70/1200, about 52 dp.
        BitmapUtils.getDimension(file)?.let { dimension ->
            val targetHeight = dimension.second * 70 / dimension.first

            currentWatermarkInfo?.setWidth(DisplayUtils.dpToPx(context, 70))
            currentWatermarkInfo?.setHeight(DisplayUtils.dpToPx(context, targetHeight))

            bitmap = ExifUtils.rotateBitmapByExif(BitmapFactory.decodeFile(file.absolutePath), file.absolutePath)
        }
        return bitmap
    }

    override fun copyItem(context: Context): BaseItem = createCopy(context)

    fun setImage(imagePath: String, enableLayout: Boolean) {
        this.imagePath = imagePath
        logoEnabled = enableLayout
    }

    override fun createWatermarkBitmap(frameW: Float, frameH: Float, baseSize: Float): WatermarkLayer {
        super.createWatermarkBitmap(frameW, frameH, baseSize)

        val bmp = loadWatermarkBitmap(imagePath)

        return WatermarkLayer().apply {
            bitmap = bmp
            bmp?.let {
                // The longer side is scaled to baseSize: a 400x200 bitmap with baseSize 100 gets
                // 100/400 = 0.25. A square bitmap takes the height branch, which gives the same
                // value.
                if (it.width > it.height)
                    scale = baseSize / it.width
                else
                    scale = baseSize / it.height
            }
        }
    }

    override fun createCopy(context: Context): WatermarkItem {
        val copy = WaterMarkLogoItem(context).apply {
            this@WaterMarkLogoItem.copyStateTo(context, this)
            imagePath = this@WaterMarkLogoItem.imagePath
            logoEnabled = this@WaterMarkLogoItem.logoEnabled

            // The JSON round trip gives the copy its own params object, so edits to one item's
            // params leave the other's untouched; the change listener is then set only when the
            // source has one.
            listener = this@WaterMarkLogoItem.listener?.let {
                val gson = Gson()
                val json = gson.toJson(it)
                gson.fromJson(json, DefaultLayerParams::class.java)
            }

            this@WaterMarkLogoItem.listener?.changeListener?.let { listener ->
                this.listener?.changeListener = listener
            }
        }
        return copy
    }
}
