/*
 * Transparent surface layered over the editor on which the user wipes parts of one sticker away.
 * Touches build a stroke, and on release the stroke is kept only if one of its points, mapped
 * through the target attribute's matrix, falls inside the sticker bitmap's bounds. Kept strokes
 * live in a list with an undo position. Each redraw paints the visible strokes into an alpha-only
 * mask, draws the sticker, then erases the sticker wherever the mask is set. The mask is rebuilt
 * on every surfaceChanged and released on surfaceDestroyed, and a target attribute must be set
 * before the first touch.
 */
package com.bravonex.app.release.sticker.wipeout

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.PorterDuff
import android.os.Build
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.bravonex.app.common.CanvasCapability
import com.bravonex.app.common.util.DisplayUtils
import com.bravonex.app.release.BaseItem
import com.bravonex.app.release.Doodle
import com.bravonex.app.release.StickerItem
import com.bravonex.baselib.config.Logger
import kotlin.math.min

class WipeOutSurfaceView(private val activity: Activity, private val callback: DoodleListener) : SurfaceView(activity), SurfaceHolder.Callback {
    private var surfaceWidth = 0
    private var surfaceHeight = 0
    var maskBitmap: Bitmap? = null
        private set
    private var maskCanvas: Canvas? = null
    private var activeDoodle: Doodle? = null
    private var surfaceReady = false
    private val doodles: MutableList<Doodle>
    /**
     * Position of the last visible stroke, or -1 for none; strokes above it are undone and stay
     * available to redo until a new stroke is committed.
     */
    private var doodleIndex = -1
    private var targetItem: StickerItem? = null
    private var targetWidth = 0
    private var targetHeight = 0
    lateinit var targetMaskMatrix: Matrix
    /**
     * lateinit: reading it before setTargetAttribute throws, and a touch-down reads it.
     */
    private lateinit var targetAttribute: WipeOutDoodle.WipeOutDoodleAttribute
    /**
     * Default brush width in pixels; surfaceCreated replaces it with 6dp in pixels, overwriting
     * any earlier setDoodleWidth.
     */
    private var doodleWidth = 6f

    private val blurPaint: Paint

    private val clearPaint: Paint

    init {
        doodles = ArrayList()

        blurPaint = WipeOutPaints.createBlurPaint()
        clearPaint = WipeOutPaints.createClearPaint()

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            CanvasCapability.instance().attach(this)
        }
        // Places the surface above the window; with the transparent pixel format, the editor shows
        // through wherever nothing is drawn.
        setZOrderOnTop(true)
        val holder = holder
        holder.setFormat(PixelFormat.TRANSPARENT)
        holder.addCallback(this)
    }

    /**
     * Returns a copy, so later edits to the stroke list do not affect it. With cut, only visible
     * strokes are included: with 4 strokes and doodleIndex 1 it returns the first 2, and with
     * doodleIndex -1 an empty list.
     */
    fun snapshotDoodles(cut: Boolean): List<Doodle> {
        synchronized(this) {
            return if (cut) doodles.subList(0, doodleIndex + 1).toList()
            else doodles.toList()
        }
    }

    val currentTargetAttribute: WipeOutDoodle.WipeOutDoodleAttribute
        get() = targetAttribute

    /**
     * A new sticker target hides its own border and restores the previous target's border, and the
     * undo position goes back to -1. If the sticker has no bitmap, the previous target size is
     * kept.
     */
    fun setTargetItem(baseItem: BaseItem?) {
        if (baseItem is StickerItem) {
            targetItem?.hideBorder = false
            targetItem = baseItem
            val bitmap = targetItem?.bitmap
            if (bitmap != null) {
                targetWidth = bitmap.width
                targetHeight = bitmap.height
            }
            doodleIndex = -1
            targetItem?.hideBorder = true
            Logger.debug("set item to " + targetItem)
        } else {
            targetItem?.hideBorder = false
            targetWidth = 0
            targetHeight = 0
            doodleIndex = -1
            targetItem = null
        }
    }

    var currentDoodleWidth: Float
        get() = doodleWidth
        set(width) {
            doodleWidth = width
        }

    fun setTargetAttribute(
        width: Int,
        height: Int,
        scaleX: Float,
        scaleY: Float,
        flipped: Boolean,
        rotationDegree: Float,
        offsetX: Float,
        offsetY: Float
    ) {
        targetAttribute =
            WipeOutDoodle.WipeOutDoodleAttribute(width, height, scaleX, scaleY, flipped, rotationDegree, offsetX, offsetY)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (activity.isFinishing()) {
            return false
        }
        val x = event.x
        val y = event.y
        synchronized(this) {
            when (event.getAction()) {
                MotionEvent.ACTION_DOWN -> {
                    // A new stroke takes the current brush width and target attribute, and is
                    // shown at once as the active stroke.
                    val wipeOutDoodle = WipeOutDoodle()
                    wipeOutDoodle.brushWidth = doodleWidth
                    wipeOutDoodle.addPoint(PointF(x, y))
                    wipeOutDoodle.attribute = targetAttribute
                    wipeOutDoodle.left = targetItem?.bitmap?.width ?: 0
                    wipeOutDoodle.top = targetItem?.bitmap?.height ?: 0
                    wipeOutDoodle.right = surfaceWidth
                    wipeOutDoodle.bottom = surfaceHeight
                    activeDoodle = wipeOutDoodle
                    redraw()
                    return true
                }

                MotionEvent.ACTION_MOVE -> {
                    activeDoodle?.addPoint(PointF(x, y))
                    redraw()
                    return true
                }

                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    // Only a stroke begun by ACTION_DOWN has points; the release point is appended
                    // before the hit test.
                    if ((activeDoodle?.pointCount() ?: 0) > 0) {
                        activeDoodle?.addPoint(PointF(x, y))
                        activeDoodle?.let { doodle ->
                            if (doodle is WipeOutDoodle) {
                                if (isInsideTarget(doodle)) {
                                    doodle.attribute = targetAttribute
                                    // Committing discards everything above the undo position: with
                                    // 4 strokes and doodleIndex 1, strokes 3 and 2 are removed,
                                    // the new one becomes stroke 2, and doodleIndex becomes 2.
                                    while (doodles.isNotEmpty() && doodles.lastIndex > doodleIndex)
                                        doodles.removeAt(doodles.lastIndex)
                                    doodles.add(doodle)
                                    doodleIndex++
                                }
                                // The stroke stops being active whether it was kept or not, and
                                // the listener is told either way.
                                activeDoodle = null
                                callback.onDoodleAdded()
                            }
                        }
                    }
                    return true
                }

                else -> return false
            }
        }
    }

    fun redraw() {
        if (surfaceReady && !activity.isFinishing()) {
            // lockCanvas can return null, in which case the frame is skipped.
            val canvas = holder.lockCanvas()
            if (canvas != null) {
                drawDoodles(canvas, maskCanvas)
                holder.unlockCanvasAndPost(canvas)
            }
        }
    }

    fun drawDoodles(canvas: Canvas, maskCanvas: Canvas?) {
        synchronized(this) {
            if (maskCanvas != null) {
                // The mask is rebuilt from scratch every frame, so undo and redo only need to move
                // doodleIndex.
                maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                // Example: 5 strokes and doodleIndex 2 give a count of 3, while doodleIndex -1
                // gives 0 and draws none.
                val count = min(doodles.lastIndex, doodleIndex) + 1
                for (index in 0 until count) {
                    doodles[index].draw(maskCanvas, blurPaint)
                }
                activeDoodle?.draw(maskCanvas, blurPaint)
            }
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            targetItem?.draw(canvas)
            maskBitmap?.run {
                // Drawn last with the DST_OUT paint, so the sticker becomes transparent wherever
                // the mask has alpha.
                canvas.drawBitmap(this, 0f, 0f, clearPaint)
            }
        }
    }

    fun clearDoodles() {
        if (!activity.isFinishing()) {
            synchronized(this) {
                doodles.clear()
                doodleIndex = -1
                activeDoodle = null
                maskCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                // Also blanks the screen directly, since no redraw happens here.
                val canvas = holder.lockCanvas()
                if (canvas != null) {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                    holder.unlockCanvasAndPost(canvas)
                }
            }
        }
    }

    fun undo(): Boolean {
        synchronized(this) {
            // Steps back one stroke, and nothing changes when doodleIndex is already -1. Returns
            // whether a further undo is possible.
            if (doodles.size > 0 && doodleIndex >= 0) {
                doodleIndex--
                maskCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                redraw()
            }
            return canUndo()
        }
    }

    fun canUndo(): Boolean {
        return doodleIndex >= 0
    }

    fun redo(): Boolean {
        synchronized(this) {
            // Steps forward one stroke if an undone one exists, and returns whether more remain to
            // redo.
            if (doodleIndex < doodles.lastIndex) {
                doodleIndex++
                redraw()
            }
            return canRedo()
        }
    }

    fun canRedo(): Boolean {
        synchronized(this) {
            return doodleIndex < doodles.lastIndex
        }
    }

    fun hasActiveDoodle(): Boolean {
        return activeDoodle != null
    }

    private fun recreateMask() {
        releaseMask()
        maskCanvas = null
        // An alpha-only mask is enough because only coverage matters; it has the surface's size,
        // so mask and screen share coordinates.
        val mask = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ALPHA_8)
        if (mask != null) {
            maskBitmap = mask
            maskCanvas = Canvas(maskBitmap!!)
        }
    }

    private fun releaseMask() {
        maskBitmap?.recycle()
        maskBitmap = null
        maskCanvas = null
    }

    /**
     * Returns true on the first point found inside. Each point is mapped by a matrix built from
     * targetAttribute and checked against the target bitmap's width and height, edges included.
     * With no target, no point counts as inside.
     */
    private fun isInsideTarget(doodle: Doodle): Boolean {
        val points = doodle.points
        for (point in points) {
            val xy = floatArrayOf(point.x, point.y)
            targetAttribute.buildMatrix().mapPoints(xy)
            if (targetItem != null &&
                xy[0] >= 0f && xy[0] <= targetWidth &&
                xy[1] >= 0f && xy[1] <= targetHeight
            ) {
                return true
            }
        }
        return false
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Rebuilding the mask at the new size also drops its pixels, and the redraw refills it
        // from the stroke list.
        surfaceReady = true
        surfaceWidth = width
        surfaceHeight = height
        recreateMask()
        redraw()
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Cleared first, so redraw stops touching the surface before the mask is freed.
        surfaceReady = false
        releaseMask()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        val context = getContext()
        if (context != null) {
            doodleWidth = DisplayUtils.dpToPx(context, 6f).toFloat()
        }
    }

    interface DoodleListener {
        fun onDoodleAdded()
    }
}
