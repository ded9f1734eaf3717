/*
 * Produces a copy of a target bitmap with wipe-out doodle masks drawn over it using the paint from
 * WipeOutPaints.createClearPaint. setTargetBitmap, either directly or through create, must run
 * before render or draw, since renderDoodles returns early without it. Each render combines the
 * masks of all WipeOutDoodle entries into one ALPHA_8 bitmap through BitmapRenderer. It then
 * replaces the result with a fresh copy of the target and draws the combined mask on it. The mask
 * is kept as previousBitmap so a later setTargetBitmap applies it again to the new target.
 */
package com.bravonex.app.release.sticker.wipeout

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PointF
import com.bravonex.app.release.Doodle

class WipeOutRenderer {

    private val paint: Paint = WipeOutPaints.createClearPaint()
    private lateinit var targetBitmap: Bitmap
    private lateinit var resultBitmap: Bitmap
    /**
     * Holds the combined mask from the last render; this renderer recycles it on the next render
     * or in recycle.
     */
    private var previousBitmap: Bitmap? = null
    private lateinit var resultCanvas: Canvas

    private val doodles: MutableList<Doodle> = mutableListOf()

    private var width: Int = 0
    private var height: Int = 0
    /**
     * pointX/width and pointY/height give the scale that draw uses.
     */
    private var pointX: Int = 0
    private var pointY: Int = 0

    /**
     * Only the sizes and the doodle list are copied; the copy needs a target bitmap before it can
     * render.
     */
    fun copy(): WipeOutRenderer = WipeOutRenderer().also {
        it.width = width
        it.height = height
        it.pointX = pointX
        it.pointY = pointY
        // Only the list is new; the copy shares the same doodle objects.
        it.doodles.addAll(doodles)
    }

    fun setSize(w: Int, h: Int) {
        width = w
        height = h
        // A point is filled in only while it is still zero, so without setPoint the scale in draw
        // is 1. For example, setSize(200, 100) gives the point (200, 100) and a scale of (1, 1),
        // while setPoint(100, 50) gives a scale of (0.5, 0.5).
        if (pointX == 0) {
            pointX = w
        }
        if (pointY == 0) {
            pointY = h
        }
    }

    fun setPoint(x: Int, y: Int) {
        pointX = x
        pointY = y
    }

    fun setTargetBitmap(bitmap: Bitmap) {
        targetBitmap = bitmap
        // Canvas needs a mutable bitmap, so the result is drawn on a mutable copy and the caller's
        // bitmap is left untouched.
        val copyBitmap: Bitmap = targetBitmap.copy(targetBitmap.config, true)
        resultCanvas = Canvas(copyBitmap).apply {
            drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        }
        resultBitmap = copyBitmap
        // The last mask is applied again to the new target; a recycled mask cannot be drawn, so
        // its reference is dropped instead.
        previousBitmap?.run {
            if (!isRecycled) {
                resultCanvas.drawBitmap(this@run, 0f, 0f, paint)
            } else {
                previousBitmap = null
            }
        }
    }

    fun addDoodles(list: List<Doodle>?, clear: Boolean) {
        // A null or empty list returns before the clear, so the current doodles stay even when
        // clear is true.
        if (null == list || list.isEmpty()) { return }
        if (clear) {
            doodles.clear()
        }
        doodles.addAll(list)
    }

    fun render() {
        renderDoodles(null)
    }

    // Rebuilds the result from the target bitmap with the masks of all wipe-out doodles drawn over it.
    private fun renderDoodles(scale: PointF?) {
        if (!(this::resultBitmap.isInitialized and this::resultCanvas.isInitialized)) return
        // A null scale means full size: every coordinate and the stroke width are scaled by 1.
        val scaleX: Float = scale?.x ?: 1f
        val scaleY: Float = scale?.y ?: 1f
        val backgroundWidth = resultBitmap.width
        val backgroundHeight = resultBitmap.height
        // The previous mask is recycled here, but previousBitmap keeps pointing at it until the
        // new mask replaces it at the end.
        previousBitmap?.run { if (!isRecycled) recycle() }
        val drawBitmap: Bitmap = Bitmap.createBitmap(backgroundWidth, backgroundHeight, Bitmap.Config.ALPHA_8)
        val drawCanvas: Canvas = Canvas(drawBitmap).apply {
            drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        }
        doodles.forEach {doodle ->
            if (doodle is WipeOutDoodle) {
                // right and bottom are passed as the mask's width and height after scaling; for
                // example, a right of 300 at scaleX 0.5 gives 150.
                val maskWidth: Int = (doodle.right * scaleX).toInt()
                val maskHeight: Int = (doodle.bottom * scaleY).toInt()
                val maskLeft: Int = (doodle.left * scaleX).toInt()
                val maskTop: Int = (doodle.top * scaleY).toInt()
                val strokePaint: Paint = WipeOutPaints.createStrokePaint(doodle.brushWidth * scaleX)
                // Must come before getMatrix so the matrix is built with this pass's scale.
                doodle.setScale(scaleX, scaleY)
                val maskBitmap = com.bravonex.baselib.render.BitmapRenderer.render(
                    maskWidth,
                    maskHeight,
                    maskLeft,
                    maskTop,
                    backgroundWidth,
                    backgroundHeight,
                    doodle.getMatrix(),
                    WipeOutDrawCallback(doodle, strokePaint, this, scaleX, scaleY, backgroundWidth, backgroundHeight),
                    Bitmap.Config.ALPHA_8
                )
                // A null or recycled mask is skipped. Each valid mask is drawn at the origin into
                // the combined bitmap and recycled right after.
                if (null != maskBitmap && !maskBitmap.isRecycled) {
                    drawCanvas.drawBitmap(maskBitmap, 0f, 0f, null)
                    maskBitmap.recycle()
                }
            }
        }
        // The result is rebuilt from the target each time, so masks from earlier renders do not
        // pile up.
        if (!resultBitmap.isRecycled) resultBitmap.recycle()
        val resultCopyBitmap: Bitmap = targetBitmap.copy(targetBitmap.config, true)
        resultCanvas = Canvas(resultCopyBitmap).apply {
            drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        }
        resultBitmap = resultCopyBitmap
        resultCanvas.drawBitmap(drawBitmap, 0f, 0f, paint)
        previousBitmap = drawBitmap
    }

    fun drawResult(canvas: Canvas, matrix: Matrix, paint: Paint) {
        // Needs a prior setTargetBitmap; otherwise resultBitmap is uninitialized.
        canvas.drawBitmap(resultBitmap, matrix, paint)
    }

    fun draw(canvas: Canvas, matrix: Matrix, paint: Paint) {
        // The ratio of point to size becomes the scale for every coordinate, so setSize must come
        // first with a nonzero size.
        val x: Float = pointX.toFloat() / width
        val y: Float = pointY.toFloat() / height
        renderDoodles(PointF(x, y))
        drawResult(canvas, matrix, paint)
    }

    fun recycle() {
        // resultBitmap is recycled only if it was ever set.
        previousBitmap?.run { if (!isRecycled) recycle() }
        if (this::resultBitmap.isInitialized) {
            if (!resultBitmap.isRecycled) resultBitmap.recycle()
        }
    }

    companion object {
        @JvmStatic
        fun create(bitmap: Bitmap) = WipeOutRenderer().also {
            it.setTargetBitmap(bitmap)
        }
    }

    class WipeOutDrawCallback(
        private val doodle: Doodle,
        private val paint: Paint,
        private val renderer: WipeOutRenderer,
        private val scaleX: Float,
        private val scaleY: Float,
        private val width: Int,
        private val height: Int
    ) : com.bravonex.baselib.render.BitmapRenderer.DrawCallback {
        /**
         * Draws the doodle onto the canvas that BitmapRenderer supplies, using this pass's scales
         * and stroke paint.
         */
        override fun draw(canvas: Canvas) {
            doodle.draw(canvas, scaleX, scaleY, paint)
        }
    }
}
