/*
 * Builds a map of mask bitmaps from SVGs for a collage layout. Each custom layout entry's note
 * path is rendered and given placement settings from the layout, then a default mask from a raw
 * resource is added. loadSvgItem renders each SVG, resizes it to fit half the target when the
 * target is larger on both sides, and crops it to the view box with a transparent border. Keys are
 * file paths, or the resource id as text for the default.
 */
package com.bravonex.app.utils.svgmask

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import com.caverock.androidsvg.SVG
import com.bravonex.app.R
import com.bravonex.app.release.model3.CustomGridLayout
import com.bravonex.baselib.config.Logger
import java.io.FileInputStream
import kotlin.math.ceil

class SvgMaskRenderer(private val context: Context) {

    fun buildMaskMap(
            width: Int,
            height: Int,
            customGridLayout: CustomGridLayout?
    ): HashMap<String, SVGItem> {

        val masks = HashMap<String, SVGItem>()

        // 处理自定义布局SVG
        customGridLayout?.customLayout?.forEach { layoutInfo ->
            var svgPath: String? = layoutInfo.note
            // A null result skips the entry; a file that fails to parse falls back to the default
            // SVG but stays keyed by its own path.
            var svgItem: SVGItem? = loadSvgItem(width, height, svgPath)
            svgItem?.let {
                // Each entry needs scale, angle, length and two-element center and size; a missing
                // one throws from !! and escapes buildMaskMap.
                it.config =
                        SVGMaskConfig(
                                layoutInfo.scale!!,
                                Pair(layoutInfo.center!![0], layoutInfo.center!![1]),
                                layoutInfo.angle!!,
                                layoutInfo.length!!.toInt(),
                                Pair(
                                        customGridLayout.size!![0],
                                        customGridLayout.size!![1]
                                )
                        )
                // A null or empty note resolves to the default key, which the default load below then overwrites
                // with the default item.
                svgPath = resolveSvgPath(svgPath)
                // Entries sharing a note overwrite each other, so only the last is kept.
                masks[svgPath] = it
            }
        }

        // 加载默认SVG资源
        loadSvgItem(width, height, "")?.let { masks[resolveSvgPath("")] = it }

        return masks
    }

    /**
     * Serves both as the fallback mask and, through its id as text, as the default map key.
     */
    private val defaultSvgRes = R.raw.photo_koobecaf

    private fun loadDefaultSvg(): SVG? {
        return try {
            SVG.getFromResource(context.resources, defaultSvgRes)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Example: null or "" gives the default resource id as a string; any other path comes back
     * unchanged.
     */
    fun resolveSvgPath(path: String?): String =
            if (path.isNullOrEmpty()) defaultSvgRes.toString() else path

    private fun loadSvgItem(width: Int, height: Int, svgPath: String?): SVGItem? {
        // 加载SVG源数据
        var svgResource = defaultSvgRes
        val svg: SVG? = if (svgPath.isNullOrEmpty()) {
            loadDefaultSvg()
        } else {
            // Notes name a .png mask, so the .svg beside it is read instead, e.g. /p/m.png becomes
            // /p/m.svg.
            val path = svgPath.replace(".png", ".svg")
            try {
                val fileSvg = SVG.getFromInputStream(FileInputStream(path))
                // Zero marks an item read from a file; on any fallback the default resource id
                // stays.
                svgResource = 0
                fileSvg
            } catch (e: Exception) {
                loadDefaultSvg()
            }
        }

        // 获取原始尺寸
        val pic = if (svg != null) svg.renderToPicture() else null
        val picWidth: Float = pic?.width?.toFloat() ?: 0f
        val picHeight: Float = pic?.height?.toFloat() ?: 0f
        // Also rejects pictures under 10 pixels on either side, not only a missing SVG.
        if (picWidth < 10 || picHeight < 10) {
            Logger.warn("SVG image load failed! Returning null...")
            return null
        }
        // 调整尺寸以匹配目标区域
        val targetWidth = width.toFloat()
        val targetHeight = height.toFloat()
        var viewWidth = picWidth
        var viewHeight = picHeight
        var ratio = 1.0f
        // Example: a 200x100 picture and a 1000x600 target give halves 500x300, ratios 2.5 and 3,
        // so ratio 2.5 and view 500x250; otherwise the picture keeps its size and ratio 1.
        if (targetWidth > viewWidth && targetHeight > viewHeight) {
            viewWidth = targetWidth / 2f
            viewHeight = targetHeight / 2f
            val wRatio = viewWidth / picWidth
            val hRatio = viewHeight / picHeight
            ratio = if (wRatio < hRatio) wRatio else hRatio
            viewWidth = ratio * picWidth
            viewHeight = ratio * picHeight
        }
        // 应用视图尺寸
        svg?.setDocumentWidth(viewWidth)
        svg?.setDocumentHeight(viewHeight)

        // 渲染SVG到位图
        val rect = RectF(0f, 0f, viewWidth, viewHeight)
        val viewIntWidth = viewWidth.toInt()
        val viewIntHeight = viewHeight.toInt()
        val svgBitmap: Bitmap = Bitmap.createBitmap(viewIntWidth, viewIntHeight, Bitmap.Config.ARGB_8888)
        val svgCanvas = Canvas(svgBitmap)
        svg?.renderToCanvas(svgCanvas, rect)
        // 处理边界框
        return svg?.documentViewBox?.let {
            // Negative origins move to 0 while keeping the box width and height, and the far edges
            // are capped at the picture size.
            var left = it.left
            if (left < 0f) {
                left = 0f
            }
            var top = it.top
            if (top < 0f) {
                top = 0f
            }
            val rawRight = left + (it.right - it.left)
            val right = if (rawRight > picWidth) picWidth else rawRight
            val rawBottom = top + (it.bottom - it.top)
            val bottom = if (rawBottom > picHeight) picHeight else rawBottom
            // Sides are rounded up, then scaled by the render ratio so source coordinates match
            // svgBitmap; e.g. a 99.5-wide box at ratio 2.5 gives 250.
            val scaledWidth = ceil((right - left).toDouble()).toFloat() * ratio
            val scaledHeight = ceil((bottom - top).toDouble()).toFloat() * ratio
            val scaledLeft = left * ratio
            val scaledTop = top * ratio
            val oriW = scaledWidth.toInt()
            val oriH = scaledHeight.toInt()
            val srcX = scaledLeft.toInt()
            val srcY = scaledTop.toInt()
            // 将渲染的位图裁剪到视图框范围，四周留出1像素透明边
            val bitmap = Bitmap.createBitmap(oriW + 2, oriH + 2, Bitmap.Config.ARGB_8888)
            bitmap.setHasAlpha(true)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            val paint = Paint()
            paint.setAntiAlias(true)
            canvas.drawBitmap(
                    svgBitmap,
                    Rect(srcX, srcY, (scaledLeft + scaledWidth).toInt(), (scaledTop + scaledHeight).toInt()),
                    Rect(1, 1, oriW + 1, oriH + 1),
                    paint
            )
            svgBitmap.recycle()

            // oriW and oriH here hold the full view size, not the cropped size; srcX and srcY give
            // the crop origin within the view.
            SVGItem(svgPath ?: "", svgResource, bitmap, null, srcX, srcY, viewIntWidth, viewIntHeight)
        }
    }

    /**
     * Only buildMaskMap sets config, and only for custom entries, so the default item keeps null.
     */
    data class SVGItem(
            val svgPath: String,
            val svgResource: Int,
            val maskBitmap: Bitmap,
            var config: SVGMaskConfig? = null,
            var srcX: Int,
            var srcY: Int,
            var oriW: Int,
            var oriH: Int
    )

    /**
     * Size comes from the whole layout rather than the entry.
     */
    data class SVGMaskConfig(
            val scale: Float,
            val center: Pair<Float, Float>,
            val angle: Float,
            val length: Int,
            val size: Pair<Int, Int>
    )
}
