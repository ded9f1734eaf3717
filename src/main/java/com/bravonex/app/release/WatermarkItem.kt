/*
 * Turns a watermark image into a layer that can be scaled on the editor canvas and drawn with an
 * optional outline. The caller sets the info with setWatermarkInfo, and the canvas size must be
 * known, before any apply call. applyWatermark loads an image for the given type and keeps the
 * unscaled image in sourceBitmap and a scaled copy in transformedBitmap. It then builds nine
 * control points and can place the layer. drawItem and updateTransform rebuild the matrix from
 * scale, flip, rotation, center and offsets, and map srcPoints into dstPoints, which the bounds,
 * scaling and touch-point code then read. Each position, scale and rotation change is pushed to
 * the LayerParams listener.
 */
package com.bravonex.app.release

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Path
import com.google.gson.Gson
import com.bravonex.app.common.CanvasCapability
import com.bravonex.app.common.EditorConfig
import com.bravonex.app.common.util.DisplayUtils
import com.bravonex.app.release.model2.LayerParams
import com.bravonex.app.watermark.WatermarkLayer
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.dpToPx
import com.bravonex.baselib.runIfNotNull
import com.bravonex.baselib.runIfNull
import com.bravonex.baselib.watermark.WatermarkDefaults
import com.bravonex.baselib.watermark.WatermarkInfo

/**
 * Only the image is drawn. When isChecked() is true, a rectangle outline of the layer size is also
 * drawn in the layer's own coordinates.
 */
open class WatermarkItem : BaseItem, BaseItem.ItemCallback, BackPressHandler {
    
    private var watermarkInfo: WatermarkInfo? = null
    
    /**
     * Image put back by restoreBitmap, which happens only while restoreEnabled is true.
     */
    private var backupBitmap: Bitmap? = null        
    private var outlinePaint: Paint  
    /**
     * Caches whether CanvasCapability supports the canvas. It is null until the first outline
     * draw, and that result then picks line or path outlines for this item.
     */
    private var lightOutline: Boolean? = null
    private var paint: Paint
    private var restoreEnabled: Boolean = false          
    /**
     * Horizontal scale factor used in the matrix: 1 draws the image normally and -1 mirrors it
     * about its center.
     */
    var flipDirection: Int = 1                  
        private set
    /**
     * Used both as the outline stroke width and as the half-stroke inset of the vertical outline
     * lines.
     */
    private var strokeWidth: Float = 2f
    /**
     * Copied into the paint on every drawItem call.
     */
    var alpha: Int = 255
    open var textItem: TextItem? = null      
    /**
     * These fractions of the canvas size set where placeAtDefaultPosition puts the layer before
     * the random sideways shift.
     */
    private var centerXRatio: Float = 0.5f
    private var centerYRatio: Float = 0.3f
    var listener: LayerParams? = null
    private var outlineWidth: Float = 0f
    /**
     * The scaled image that is drawn. Its size sets the item width, the item height and the
     * control points.
     */
    private var transformedBitmap: Bitmap? = null     
    /**
     * The image as loaded, before scaling to scaleTarget.
     */
    var sourceBitmap: Bitmap? = null                
        private set
    
    constructor(context: Context) : super(context) {
        paint = Paint()
        outlinePaint = Paint().apply {
            style = Paint.Style.STROKE
            strokeWidth = this@WatermarkItem.strokeWidth
            isAntiAlias = true
            color = 0xFF3C64D5.toInt()
        }
        // Starts out not interactive.
        setInteractive(false)
    }
    
    /**
     * Canvas 1080x1920 with info scale 0.1: minSide 1080, targetSize 108, and the last argument is
     * 1920*0.1 = 192. The image comes from the open hook createWatermarkBitmap.
     */
    private fun loadWatermarkBitmap(relayout: Boolean): WatermarkLayer? {
        recycleBitmap()
        val minSide = (if (canvasWidth > canvasHeight) canvasHeight else canvasWidth).toFloat()
        val targetSize = watermarkInfo!!.scale * minSide
        val maxSide = (if (canvasWidth < canvasHeight) canvasHeight else canvasWidth).toFloat()
        return createWatermarkBitmap(minSide, targetSize, maxSide * watermarkInfo!!.scale)
    }
    
    /**
     * Applies without layout params, so when relayout is true the layer goes to the default
     * position.
     */
    open fun applyWatermarkWithType(relayout: Boolean, type: Int): Boolean {
        return applyWatermark(relayout, type, null)
    }
    open fun applyDefaultWatermark(): Boolean {
        // With no info set, the type falls back to 999. That value is outside 4000..5999, so the
        // resource-loading branch is used.
        return applyWatermark(true, watermarkInfo?.id ?: 999, null)
    }
    override fun onBackPressed(relayout: Boolean): Boolean {
        return applyWatermark(relayout, watermarkInfo?.id ?: 999, null)
    }

    /**
     * Returns false when no image can be made. It returns true once the scaled image is in place,
     * even when relayout is false and the layer keeps its old position.
     */
    open fun applyWatermark(relayout: Boolean, type: Int, params: LayerParams?): Boolean {
        
        // Frees the previous scaled image before a new one replaces it.
        recycleBitmap()
        
        // The shorter canvas side. Every target size is a fraction of it, set by
        // watermarkInfo.scale.
        val effectiveSize = if (canvasWidth > canvasHeight) canvasHeight else canvasWidth
        val targetSize = watermarkInfo!!.scale * effectiveSize
        var bitmap: Bitmap?
        var scaleTarget = 0f
        
        when (type) {
            in 4000..4999 -> {
                val layerResult = loadWatermarkBitmap(relayout)!!
                bitmap = layerResult.bitmap
                // Only a layer still at the exact scale 1.0 is set to 0.2. This happens before the
                // null check, so the scale changes even when the call then returns false.
                if (scale == 1.0f) {
                    setScale(0.2f)
                }
                if (bitmap == null) return false
                // Fits the height: bitmap height 540 with targetSize 108 gives a scaleTarget of
                // 0.2.
                scaleTarget = targetSize / bitmap.height
            }
            in 5000..5999 -> {
                val layerResult = loadWatermarkBitmap(relayout)!!
                bitmap = layerResult.bitmap
                if (bitmap == null) return false
                // This range uses the scale that the layer result reports, not one worked out
                // here.
                scaleTarget = layerResult.scale
            }
            else -> {
                bitmap = BitmapLoader.getInstance().load(context, watermarkInfo!!.resourceId, targetSize) ?: return false
                // Fits the longer side: a 200x100 image with targetSize 108 gives 108/200 = 0.54.
                scaleTarget = targetSize / (if (bitmap.width > bitmap.height) bitmap.width else bitmap.height)
            }
        }
        
        transformedBitmap = BitmapLoader.getInstance().scale(bitmap, scaleTarget, false)
        sourceBitmap = bitmap        
        // If scaling fails, the source image is recycled as well, so no half-loaded state is kept.
        if (transformedBitmap == null) { 
            recycleSourceBitmap()
            return false 
        }

        
        // The width is 2dp in edit mode 15 and 8dp for info id 2000. In all other cases it is the
        // shorter canvas side times WatermarkDefaults.defaultScale.
        outlineWidth = if (EditorConfig.editMode == 15) {
            DisplayUtils.toPx(TheApplication.getAppContext(), 2.0f)
        } else {
            if (watermarkInfo!!.id == 2000) {
                DisplayUtils.toPx(TheApplication.getAppContext(), 8.0f)
            } else {
                effectiveSize * WatermarkDefaults.defaultScale
            }
        }

        // The item size must match the scaled image before preparePoints builds control points
        // from that image.
        setLayerSize(transformedBitmap!!.width, transformedBitmap!!.height)
        preparePoints()

        
        // Placement and the onApplied hook both run only when a relayout is asked for.
        if (relayout) applyLayer(params)

        
        if (relayout) onApplied()
         return true
    }
    
    private fun recycleSourceBitmap() {
        val bmp = sourceBitmap
        if (bmp != null && !bmp.isRecycled) {
            bmp.recycle()
        }
    }
    
    /**
     * Pins the layer to the bottom right. At scale 1 its lower edge sits 10dp above the canvas
     * bottom. The matrix scales about the image center, so centerX = canvasWidth - width*scale/2
     * puts the scaled right edge on the canvas edge. Width 200 at scale 0.5 on a 1080 canvas gives
     * centerX 1030. The offsets are cleared so that the center alone sets the position.
     */
    fun placeAtBottom() {
        val bmp = transformedBitmap
        if (bmp == null || bmp.isRecycled) return 
        val width = bmp.width
        val height = bmp.height
        val centerY = canvasHeight.toFloat() - height - 10.dpToPx()
        val centerX = (canvasWidth - (width * this.scale) / 2.0f)
        
        setOffsetX(0.0f)
        setOffsetY(0.0f)
        
        setCenterX(centerX)
        setCenterY(centerY)
        
        val listener = this.listener
        
        // The listener gets the new center as its offsets.
        listener?.offsetX = (this.centerX)
        
        listener?.offsetY = (this.centerY)
        
        listener?.notifyChange()
    }
    
    /**
     * Places the layer center at the ratio point, then shifts it sideways by a random amount. It
     * does nothing if the scaled image is missing or recycled.
     */
    private fun placeAtDefaultPosition() {
        
        val bmp = transformedBitmap
        if (bmp == null || bmp.isRecycled) return 
        
        bmp.width
        val height = bmp.height
        
        // centerY is used as the image's top edge in the matrix, so half the height is taken off.
        // Canvas height 1920 with image height 200 gives 576 - 100 = 476, which puts the image
        // middle at 576.
        val centerY = (canvasHeight * centerYRatio)
        val centerX = canvasWidth * centerXRatio
        
        this.setCenterX(centerX)
        this.setCenterY(centerY - (height / 2.0f))
        
        // Canvas width 1080 gives a bound of 432. A coin flip picks the sign, and a second random
        // factor gives a shift strictly between -432 and 432.
        var randomOffset = (canvasWidth * 0.4).toInt()
        randomOffset = (Math.random() * (if (!(Math.random() > 0.5)) -randomOffset  else randomOffset)).toInt() // 随机左右偏移
        
        this.setCenterX(this.centerX + randomOffset)
        
        val listener = this.listener
        listener?.offsetX = (this.getCenterX())
        
        listener?.offsetY = (this.getCenterY())
        
        listener?.notifyChange()
    }
    
    /**
     * Restores a saved layout from valid params. Invalid params fall back to
     * placeAtDefaultPosition, and the runIfNull branch also falls back to it when params is null.
     */
    private fun applyLayer(params: LayerParams?) {
        val bitmap = transformedBitmap
        if (bitmap == null || bitmap.isRecycled) return
        
        params.runIfNotNull {
                if (params!!.valid) {
                    // Both params and listener are disabled while the setters run. They are
                    // enabled again before the listener receives the values from params.
                    params.disable()
                    this@WatermarkItem.listener?.disable()
                    this@WatermarkItem.setScale(params.scale) 
                    // Offsets are cleared first. setSize then adds params.offsetX and
                    // params.offsetY to the center, so the saved values act as center deltas.
                    this@WatermarkItem.setOffsetX(0.0f) 
                    this@WatermarkItem.setOffsetY(0.0f) 
                    this@WatermarkItem.setAngle(params.rotation) 
                    this@WatermarkItem.setSize(params.offsetX, params.offsetY) 
                    params.enable()
                    this@WatermarkItem.listener?.enable()
                    this@WatermarkItem.listener?.offsetX = (params.offsetX)
                    this@WatermarkItem.listener?.offsetY = (params.offsetY)
                    this@WatermarkItem.listener?.scale = (params.scale)
                    this@WatermarkItem.listener?.rotation = (params.rotation)
                    this@WatermarkItem.listener?.alpha = params.alpha
                } else {
                    placeAtDefaultPosition()
                }
            }.runIfNull {
            placeAtDefaultPosition()
        }
    }

    // Copies the bitmap into a fresh ARGB_8888 buffer and sets up the nine control points.
    private fun preparePoints() {
        val bitmap = transformedBitmap
        if (bitmap != null && !bitmap.isRecycled) {
            // If a blank buffer cannot be made, the method returns before any control points are
            // set.
            val copy = BitmapLoader.getInstance().createBlank(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888) ?: return
            val canvas = Canvas(copy)
            canvas.drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            val clearPaint = Paint()
            clearPaint.isAntiAlias = true
            clearPaint.color = 0
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, null)
            // The old scaled image is recycled once it has been copied, and only the copy stays
            // referenced.
            bitmap.recycle()
            transformedBitmap = copy
        }
        val current = transformedBitmap
        if (current != null) {
            val width = current.width.toFloat()
            val height = current.height.toFloat()
            val halfWidth = width / 2.0f
            val halfHeight = height / 2.0f
            // Point order as x,y pairs: corners and edge midpoints go clockwise from the top left,
            // with the center last at indexes 16 and 17. isOffCanvas, scaleBy and the touch-point
            // overrides read these indexes.
            setSrcPoints(floatArrayOf(
                0.0f, 0.0f,
                halfWidth, 0.0f,
                width, 0.0f,
                width, halfHeight,
                width, height,
                halfWidth, height,
                0.0f, height,
                0.0f, halfHeight,
                halfWidth, halfHeight
            ))
            // dstPoints starts as a copy of srcPoints until the first matrix update maps it.
            setDstPoints(srcPoints.clone())
        }
    }

    private fun setLayerSize(width: Int, height: Int) {
        setItemWidth(width)
        setItemHeight(height)
    }

    /**
     * Makes backupBitmap the scaled image again and rebuilds the size and the control points.
     * preparePoints then copies it into a new buffer and recycles the backup.
     */
    override fun restoreBitmap() {
        if (restoreEnabled) {
            val backup = backupBitmap
            if (backup != null && !backup.isRecycled) {
                transformedBitmap = backup
                setLayerSize(backup.width, transformedBitmap!!.height)
                preparePoints()
            }
        }
    }

    /**
     * Rebuilds the matrix on every frame, checks the bounds state and draws the image. The outline
     * is drawn only when the item is checked.
     */
    open fun drawItem(canvas: Canvas) {
        val bitmap = transformedBitmap 
        if (bitmap == null || bitmap.isRecycled) return 
        
        matrix!!.reset() 
        // Scale, flip and rotation all pivot on the image center, so they do not move it. The
        // translation then puts the image center x at centerX and its top at centerY, plus the
        // offsets.
        matrix!!.postScale(scale, scale, bitmap.width / 2.0f, bitmap.height / 2.0f) 
        matrix!!.postScale(flipDirection.toFloat(), 1.0f, bitmap.width / 2.0f, bitmap.height / 2.0f) 
        matrix!!.postRotate(rotation, bitmap.width / 2.0f, bitmap.height / 2.0f) 
        
        val baseX = centerX - bitmap.width / 2.0f
        matrix!!.postTranslate(baseX + offsetX, centerY + offsetY) 
        // dstPoints now holds the on-canvas control points that the bounds check and scaleBy use.
        matrix!!.mapPoints(dstPoints, srcPoints) 
        
        // An off-canvas item that isVisibleOnCanvas() reports as not visible is flagged out of
        // bounds. Its current center is also stored as the initial position, which
        // resetToInitial() returns to.
        val isOffCanvas = isOffCanvas(dstPoints)
        if (isOffCanvas) {
            val visible = isVisibleOnCanvas()
            if (!visible) {
                setOutOfBounds(true) 
                roundPosition() 
                setOutlineVisible(true)
            }
        } else {
           
            setOutlineVisible(false)
            setOutOfBounds(false) 
        }
        
        paint.alpha = alpha
        paint.isAntiAlias = true
        
        canvas.drawBitmap(bitmap, matrix!!, paint) 
         
        if (!isChecked() || !shouldDrawOutline()) {
            return
        }
        
        canvas.save()
        // After concat, the outline is drawn in image coordinates and scales and rotates with the
        // layer, including its stroke width.
        canvas.concat(matrix!!)
         
        if (lightOutline == null) {
            lightOutline = CanvasCapability.instance().supports(canvas)
        }
        if (lightOutline!!) { 
            canvas.drawLine(0.0f, 0.0f, layerWidth, 0.0f, outlinePaint)
            // The vertical lines are moved inward by half the stroke, so on each side the full
            // stroke stays inside the layer width.
            canvas.drawLine(layerWidth - strokeWidth / 2f, 0.0f, layerWidth - strokeWidth / 2f, layerHeight, outlinePaint)
            canvas.drawLine(layerWidth, layerHeight, 0.0f, layerHeight, outlinePaint)
            canvas.drawLine(strokeWidth / 2f, layerHeight, strokeWidth / 2f, 0.0f, outlinePaint)
        } else {
            
            val path = Path()
            path.moveTo(0.0f, 0.0f)
            path.lineTo(layerWidth, 0.0f)
            path.lineTo(layerWidth, layerHeight)
            path.lineTo(0.0f, layerHeight)
            path.close()
            canvas.drawPath(path, outlinePaint) 
        }
        
        canvas.restore()      
    }
    
    override fun draw(canvas: Canvas) {
        drawItem(canvas) 
    }
    
    /**
     * Draws only the outline. It uses the matrix from the last drawItem or updateTransform call
     * and does not rebuild it.
     */
    open fun drawOutline(canvas: Canvas) {
        val bitmap = transformedBitmap
        if (bitmap == null || bitmap.isRecycled) return 
        val isOffCanvas = isOffCanvas(dstPoints)
        if (isOffCanvas) {
            val visible = isVisibleOnCanvas()
            if (!visible) {
                setOutOfBounds(true) 
                roundPosition() 
                setOutlineVisible(true)
            }
        } else {
            
            setOutlineVisible(false)
            setOutOfBounds(false) 
        }
        if (!isChecked() || !shouldDrawOutline()) {
            return 
        }
        canvas.save()
        canvas.concat(matrix!!)
        
        if (lightOutline == null) {
            lightOutline = CanvasCapability.instance().supports(canvas)
        }
        if (lightOutline!!) { 
            canvas.drawLine(0.0f, 0.0f, layerWidth, 0.0f, outlinePaint)
            canvas.drawLine(layerWidth - strokeWidth / 2f, 0.0f, layerWidth - strokeWidth / 2f, layerHeight, outlinePaint)
            canvas.drawLine(layerWidth, layerHeight, 0.0f, layerHeight, outlinePaint)
            canvas.drawLine(strokeWidth / 2f, layerHeight, strokeWidth / 2f, 0.0f, outlinePaint)
        } else {
            val path = Path()
            path.moveTo(0.0f, 0.0f)
            path.lineTo(layerWidth, 0.0f)
            path.lineTo(layerWidth, layerHeight)
            path.lineTo(0.0f, layerHeight)
            path.close()
            canvas.drawPath(path, outlinePaint) 
        }
        canvas.restore() 
    }
    
    /**
     * Gives the copy its own ARGB_8888 images by drawing this item's images into new blank
     * buffers, so recycling one item does not affect the other.
     */
    private fun copyBitmaps(context: Context, item: WatermarkItem) {
        val transformed = transformedBitmap
        if (transformed != null && !transformed.isRecycled) {
            item.transformedBitmap = BitmapLoader.getInstance().createBlank(transformed.width, transformed.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(item.transformedBitmap!!)
            canvas.drawBitmap(transformed, 0f, 0f, paint)
        }
        
        val src = sourceBitmap
        if (src != null && !src.isRecycled) {
            item.sourceBitmap = BitmapLoader.getInstance().createBlank(src.width, src.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(item.sourceBitmap!!)
            canvas.drawBitmap(src, 0f, 0f, paint)
        }
    }

      
    override fun copyItem(context: Context): BaseItem {
        return createCopy(context)
    }
    /**
     * Copies transform, bounds, size, points and paint state into the target item. The points
     * arrays are cloned and the paints are copied, so the two items do not share them.
     */
    protected fun copyStateTo(context: Context, item: WatermarkItem) {
        
        item.setMatrix(Matrix(getMatrix()))
        val current = this.matrix
        current?.let { item.setMatrix(Matrix(it)) }
        
        item.flipDirection = this.flipDirection
        
        item.setBoundsFlag(this.getBoundsFlag())
        
        item.setCenterX(this.getCenterX())
        
        item.setCenterY(this.getCenterY())
        
        item.setRotation(this.rotation)
        
        item.setColorFilter(this.colorFilter)
        
        item.setBlendMode(this.blendMode)
        
        item.setScale(this.scale)
        
        val center = this.currentCenter
        
        item.setCurrentCenter(center)
        
        item.setItemWidth(this.layerWidth.toInt())
        
        item.setItemHeight(this.layerHeight.toInt())
        
        item.setCanvasWidth(this.canvasWidth)
        
        item.setCanvasHeight(this.canvasHeight)
        
        item.strokeWidth = this.strokeWidth
        
        item.setPivotFlag(this.getPivotFlag())
        
        item.setDstPoints(dstPoints.clone())
        
        item.setSrcPoints(srcPoints.clone())
        
        item.outlineWidth = this.outlineWidth
        
        item.paint = Paint(this.paint)
        
        item.outlinePaint = Paint(this.outlinePaint)
        
        watermarkInfo?.let {
            item.watermarkInfo = copyParcelable<WatermarkInfo>(it)
        }
        
        // The text item is shared by reference. Checked state set on either item therefore reaches
        // the same text item.
        item.textItem = this.textItem
        
        item.alpha = this.alpha
        
        // A JSON round trip through Gson gives the copy its own LayerParams, so listener changes
        // on one item do not reach the other.
        item.listener = listener?.let {
            Gson().run {
                fromJson(toJson(it), LayerParams::class.java)
            }
        }
        
        item.lightOutline = this.lightOutline
        
        copyBitmaps(context, item)
    }
    
    open fun createCopy(context: Context): WatermarkItem {
        val item = WatermarkItem(context)
        copyStateTo(context, item)
        return item
    }
    
    /**
     * Moves the center by dx and dy and reports the new center to the listener as its offsets.
     */
    override fun setSize(dx: Float, dy: Float) {
        setCenterY(centerY + dy)
        
        setCenterX(centerX + dx)
        
        val listener = this.listener
        
        
        listener?.offsetX = (centerX)
        
        listener?.offsetY = (centerY)
        
        listener?.notifyChange()
    }
    /**
     * Tries the scale on a trial matrix pivoted at the current center point, indexes 16 and 17. It
     * accepts the change if the longer mapped edge stays within the longer canvas side, or if the
     * factor shrinks the layer.
     */
    override fun scaleBy(factor: Float): Boolean {
        val trialMatrix = Matrix(matrix!!)
        trialMatrix.postScale(factor, factor, dstPoints!![16], dstPoints!![17])
        val mapped = srcPoints.clone()
        trialMatrix.mapPoints(mapped, srcPoints)
        // One distance is the left edge from top-left to bottom-left, the other is the top edge.
        // The larger one is compared with the longer canvas side.
        val leftEdge = getDistance(mapped[0], mapped[1], mapped[12], mapped[13])
        val topEdge = getDistance(mapped[0], mapped[1], mapped[4], mapped[5])
        val distance = if (leftEdge >= topEdge) leftEdge else topEdge
        val maxSide = if (canvasHeight >= canvasWidth) canvasHeight.toFloat() else canvasWidth.toFloat()
        // Canvas 1080x1920 with a 1000-pixel top edge: factor 2 gives 2000 > 1920, so it is
        // rejected. Factor 0.5 is always accepted.
        if (distance <= maxSide || factor < 1.0f) { 
            setScale(scale * factor)
            setPivotFlag(scale)
            val listener = this.listener
            listener?.scale = (scale)
            listener?.notifyChange()
            return true
        }

        // On rejection the scale does not change, but the listener still gets the current scale
        // and a change notice.
        val listener = this.listener
        listener?.scale = (scale)
        listener?.notifyChange()
        return false
    }
    /**
     * The reference is cleared only when a live image was recycled.
     */
    override fun recycleBitmap() {
        val bmp = transformedBitmap
        if (bmp != null && !bmp.isRecycled) {
            bmp.recycle()
            transformedBitmap = null
        }
    }

    // Off canvas when the center and every shrunken control point lie outside the canvas.
    open fun isOffCanvas(originalPoints: FloatArray): Boolean {
        // If the center point is strictly inside the canvas, the layer counts as on canvas right
        // away.
        if (originalPoints[16] > 0.0f && originalPoints[16] < canvasWidth && originalPoints[17] > 0.0f && originalPoints[17] < canvasHeight) {
            return false
        }

        // The test points are pulled toward the center by 0.3, or by 0.3*scale above scale 1, with
        // 0.7 as the cap. Scale 2 gives 0.6 and scale 3 gives 0.9, which is capped to 0.7.
        var factor = 0.3f
        if (this.scale > 1.0f) {
            factor = 0.3f * this.scale
        }
        if (factor > 0.7f) {
            factor = 0.7f
        }
        val scaledPoints = FloatArray(18)
        this.tempMatrix.reset()
        this.tempMatrix.postScale(factor, factor, originalPoints[16], originalPoints[17])

        this.tempMatrix.mapPoints(scaledPoints, originalPoints)
        
        if (scaledPoints[0] > 0.0f && scaledPoints[0] < canvasWidth && scaledPoints[1] > 0.0f && scaledPoints[1] < canvasHeight) {
            return false
        }
        
        if (scaledPoints[2] > 0.0f && scaledPoints[2] < canvasWidth && scaledPoints[3] > 0.0f && scaledPoints[3] < canvasHeight) {
            return false
        }
        
        if (scaledPoints[4] > 0.0f && scaledPoints[4] < canvasWidth && scaledPoints[5] > 0.0f && scaledPoints[5] < canvasHeight) {
            return false
        }
        
        if (scaledPoints[6] > 0.0f && scaledPoints[6] < canvasWidth && scaledPoints[7] > 0.0f && scaledPoints[7] < canvasHeight) {
            return false
        }
        
        if (scaledPoints[8] > 0.0f && scaledPoints[8] < canvasWidth && scaledPoints[9] > 0.0f && scaledPoints[9] < canvasHeight) {
            return false
        }
        
        if (scaledPoints[10] > 0.0f && scaledPoints[10] < canvasWidth && scaledPoints[11] > 0.0f && scaledPoints[11] < canvasHeight) {
            return false
        }
        
        if (scaledPoints[12] > 0.0f && scaledPoints[12] < canvasWidth && scaledPoints[13] > 0.0f && scaledPoints[13] < canvasHeight) {
            return false
        }
         
        // The last test is for the left-middle point. The result is true only when none of the
        // nine points is strictly inside the canvas.
        return !(scaledPoints[14] > 0.0f) || !(scaledPoints[14] < canvasWidth) || !(scaledPoints[15] > 0.0f) || !(scaledPoints[15] < canvasHeight)
    }
    /**
     * The center is truncated to whole pixels when it is stored.
     */
    open fun roundPosition() {
        setInitialX(centerX.toInt())
        setInitialY(centerY.toInt())
    }
    /**
     * Clears both the out-of-bounds and outline flags before moving the center back to the stored
     * initial position.
     */
    override fun resetToInitial() {
        setOutOfBounds(false)
        setOutlineVisible(false)
        setCenterX(initialX.toFloat())
        setCenterY(initialY.toFloat())
    }
    open val infoType: Int
        get() = watermarkInfo?.id ?: 0
    protected val currentWatermarkInfo: WatermarkInfo?
        get() = watermarkInfo
    open val watermarkInfoRef: WatermarkInfo?
        get() = watermarkInfo

    /** True for the app's own watermark, as opposed to one the user added. */
    var isAppWatermark: Boolean = false
        private set

    /**
     * Once set, the flag cannot be cleared through this class.
     */
    fun markAsWatermark() {
        isAppWatermark = true
    }

    open fun setWatermarkInfo(info: WatermarkInfo) {
        watermarkInfo = info
    }
    /**
     * Builds the same matrix and dstPoints as drawItem but does not draw. Hit-testing and the
     * bounds code then see the current transform.
     */
    override fun updateTransform() {
        val bitmap = transformedBitmap 
        if (bitmap == null || bitmap.isRecycled) return 
        
        matrix!!.reset() 
        matrix!!.postScale(scale, scale, bitmap.width / 2.0f, bitmap.height / 2.0f) 
        matrix!!.postScale(flipDirection.toFloat(), 1.0f, bitmap.width / 2.0f, bitmap.height / 2.0f) 
        matrix!!.postRotate(rotation, bitmap.width / 2.0f, bitmap.height / 2.0f) 
        
        val baseX = centerX - bitmap.width / 2.0f
        matrix!!.postTranslate(baseX + offsetX, centerY + offsetY) 
        matrix!!.mapPoints(dstPoints, srcPoints) 
    }
    /**
     * When the layer is mirrored, the mapped top-right source corner lies on the left. That corner
     * is used as the top-left touch point.
     */
    override fun generateLeftTopPoint(width: Int, height: Int): FloatArray {
        return if (flipDirection == -1) {
            generateTouchPoint2(dstPoints[4], dstPoints[5], width, height)
        } else {
            super.generateLeftTopPoint(width, height)
        }
    }
    /**
     * When mirrored, the source top-left corner, indexes 0 and 1, appears on the right.
     */
    override fun generateRightTopPoint(width: Int, height: Int): FloatArray {
        return if (flipDirection == -1) {
            generateTouchPoint2(dstPoints[0], dstPoints[1], width, height)
        } else {
            super.generateRightTopPoint(width, height)
        }
    }
    /**
     * When mirrored, the source bottom-left corner, indexes 12 and 13, appears on the bottom
     * right.
     */
    override fun generateRightBottomPoint(width: Int, height: Int): FloatArray {
        return if (flipDirection == -1) {
            generateTouchPoint2(dstPoints[12], dstPoints[13], width, height)
        } else {
            super.generateRightBottomPoint(width, height)
        }
    }
    override fun canRotate(): Boolean {
        return false
    }
    override fun canScale(): Boolean {
        return true
    }
    override fun canMove(): Boolean {
        return false
    }
    /**
     * Checked state goes to the attached text item as well as to this item.
     */
    override fun setChecked(checked: Boolean) {
        textItem?.setChecked(checked)
        super.setChecked(checked)
    }
    /**
     * When a text item is attached, its checked state takes priority over this item's own state.
     */
    override fun isChecked(): Boolean {
        val attachedText = textItem
        return attachedText?.isChecked() ?: super.isChecked()
    }
    /**
     * The listener gets the rotation as stored by the base class.
     */
    override fun setRotation(degrees: Float) {
        super.setRotation(degrees)
        
        
        val listener = this.listener
        
        listener?.rotation = (super.getRotation())
        
        listener?.notifyChange()
    }

    private fun shouldDrawOutline(): Boolean {
        return true
    }

    private fun onApplied(): Boolean {
        return true
    }
    
    /**
     * Open hook that builds the image for types 4000 to 5999. This implementation returns null.
     */
    open fun createWatermarkBitmap(minSide: Float, targetSize: Float, maxSize: Float): WatermarkLayer? {
        return null 
    }
}
