/*
 * Builds a grid preview by cutting each source bitmap to a mask shape and placing it on one
 * ARGB_8888 bitmap. composeBitmap gets a mask map from the lazily built SvgMaskRenderer. It then
 * pairs each bitmap with the layout entry at the same index and finds that entry's mask by its
 * resolved note path. drawGridItem fills a copy of the mask with the image, then scales, rotates
 * and moves it using the entry's scale, angle and center.
 */
package com.bravonex.app.release.layoutpreview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.media.ThumbnailUtils
import com.bravonex.app.release.model3.CustomGridLayout
import com.bravonex.app.release.model3.CustomLayoutInfo
import com.bravonex.app.utils.svgmask.SvgMaskRenderer

class GridPreviewRenderer (private val context: Context) {

    /**
     * Built on first use, then shared by all later calls for both mask building and path
     * resolution.
     */
    private val lazyCache = lazy { SvgMaskRenderer(context) }

    fun composeBitmap(
        width: Int, height: Int,
        bitmapData: List<Bitmap>, gridLayout: CustomGridLayout?
    ): Bitmap? {
        // Elvis binds before !=, so a null layout or layout list counts as zero entries; a count
        // mismatch returns null before any bitmap is made.
        if (bitmapData.size != gridLayout?.customLayout?.size ?:0) return null
        val maskCache = getCache().buildMaskMap(width, height, gridLayout)
        val resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        if (resultBitmap != null) {
            val cacheCanvas = Canvas(resultBitmap)
            bitmapData.forEachIndexed { index, bitmap ->
                gridLayout?.customLayout?.getOrNull(index)?.let {
                    // If the resolved path has no entry in the mask map, the mask is null and
                    // drawGridItem draws nothing for that item.
                    drawGridItem(cacheCanvas, bitmap, maskCache[getCache().resolveSvgPath(it.note)], it)
                }
            }
        }
        return resultBitmap
    }

    private fun drawGridItem(canvas: Canvas, rawBitmap: Bitmap, maskItem: SvgMaskRenderer.SVGItem?, layoutInfo: CustomLayoutInfo) {
        if (maskItem == null) return
        // A mutable copy is filled so the mask in the map is left untouched for other items.
        val cloneMaskBitmap = maskItem.maskBitmap.copy(Bitmap.Config.ARGB_8888, true)
        val maskCanvas = Canvas(cloneMaskBitmap)
        val paint = Paint()
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        // SRC_IN keeps the image only where the mask copy has alpha; the thumbnail is first
        // center-cropped to the mask's exact size.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        maskCanvas.drawBitmap(ThumbnailUtils.extractThumbnail(rawBitmap, maskItem.maskBitmap.width, maskItem.maskBitmap.height), Matrix(), paint)

        val matrix = Matrix()
        // Fits width when the mask is wider than tall, else height, then applies the entry scale;
        // canvas 1000x800, mask 200x100 and no scale give 5, a 1000x500 item.
        val scale = if (cloneMaskBitmap.width > cloneMaskBitmap.height) {
            canvas.width.toFloat() / cloneMaskBitmap.width * (layoutInfo.scale ?: 1f)
        } else {
            canvas.height.toFloat() / cloneMaskBitmap.height * (layoutInfo.scale ?: 1f)
        }
        matrix.postScale(scale, scale)

        // angle is read as radians and turned into degrees; no translation exists yet, so the
        // pivot is the scaled item's center.
        matrix.postRotate(((layoutInfo.angle ?: 0f) * 180 / Math.PI).toFloat(),
            cloneMaskBitmap.width * scale / 2,
            cloneMaskBitmap.height * scale / 2)

        val translate = computeTranslation(
            cloneMaskBitmap.width * scale, cloneMaskBitmap.height * scale,
            canvas.width.toFloat(), canvas.height.toFloat(),
            layoutInfo.center?.get(0) ?: 0f, layoutInfo.center?.get(1) ?: 0f
        )

        matrix.postTranslate(translate.first, translate.second)
        //canvas matrix 必带有移位信息
        canvas.drawBitmap(cloneMaskBitmap, matrix, null)

        cloneMaskBitmap.recycle()
    }

    private fun computeTranslation(
        scaleW: Float, scaleH: Float,
        canvasW: Float, canvasH: Float,
        centerX: Float, centerY: Float
    ): Pair<Float, Float> {
        // center holds canvas fractions; with the 1000x800 example and center (0.5, 0.5) the
        // offset is (500-500, 400-250) = (0, 150).
        return Pair(centerX * canvasW - scaleW / 2, centerY * canvasH - scaleH / 2)
    }

    private fun getCache(): SvgMaskRenderer {
        return lazyCache.value
    }
}
