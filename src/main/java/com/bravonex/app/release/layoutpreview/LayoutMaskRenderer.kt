/*
 * Builds a collage bitmap by cutting each item's bitmap to its cell and drawing every cell onto
 * one canvas. Cell corners come from the template's rawPoints, given as percent values from 0 to
 * 100. composeLayoutBitmap matches mask paths to items by index. createMaskItem turns each item
 * into a MaskItem that holds the cut-out and the matrix that places it. flattenItems then draws
 * those MaskItems in index order. Cells with no mask path use a white polygon built from inset
 * points. Cells with a path use a mask bitmap that BitmapLoader loads.
 */
package com.bravonex.app.release.layoutpreview

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.text.TextUtils
import android.util.SparseArray
import com.bravonex.app.release.BitmapLoader
import com.bravonex.app.release.CollageItemRenderer
import kotlin.math.max

/**
 * 网格合成器
 * */
class LayoutMaskRenderer {

    fun composeLayoutBitmap(
        width: Int, height: Int,
        bitmapData: List<CollageItemRenderer>,
        maskData: List<String>?
    ): Bitmap? {
        val maskItems = SparseArray<MaskItem>()
        val iterator = if (bitmapData.isNotEmpty()) bitmapData.iterator() else return null
        var index = 0
        while (iterator.hasNext()) {
            val item =  iterator.next()
            // isRecycled != false is true for a null or recycled bitmap; the loop stops there, so
            // no later item is drawn.
            if (item.bitmap?.isRecycled != false) break
            // Elvis binds before >, so a null maskData counts as size 0 and every item gets an
            // empty path.
            val maskItem = if (maskData?.size ?: 0 > index) {
                //自定义
                createMaskItem(width, height, item, maskData!![index])
            } else {
                createMaskItem(width, height, item,  "")
            }
            if (maskItem != null) {
                // A null MaskItem still advances index, which leaves a gap in the keys.
                maskItems.put(index, maskItem)
            }
            index++
        }
        return flattenItems(width, height, maskItems)
    }

    private fun getMaxCoordinate(points: ArrayList<PointF>, axis: Int): Float {
        // The start values 0 and 100 assume points inside the percent range; axis 0 is x, 1 is y,
        // and any other axis returns the start value.
        var max = 0F
        points.forEach {
            max = when(axis) {
                0 -> Math.max(max, it.x)
                1 -> Math.max(max, it.y)
                else -> return@forEach
            }
        }
        return max
    }

    private fun getMinCoordinate(points: ArrayList<PointF>, axis: Int): Float {
        var min = 100F
        points.forEach {
            min = when(axis) {
                0 -> Math.min(min, it.x)
                1 -> Math.min(min, it.y)
                else -> return@forEach
            }
        }
        return min
    }

    /**
     * Pulls each vertex 1 unit toward the vertex average on each axis, plus 1 more on a 0 or 100
     * edge, which leaves gaps between cells; square (0,0),(50,0),(50,50),(0,50) averages (25,25),
     * so (0,0) becomes (2,2) and (50,0) becomes (49,2).
     */
    private fun normalizePoints(origin: ArrayList<PointF>): ArrayList<PointF> {
        val insetPoints = ArrayList<PointF>()
        var totalX = 0F
        var totalY = 0F
        origin.forEach {
            totalX += it.x
            totalY += it.y
        }
        val averageX = totalX / origin.size
        val averageY = totalY / origin.size
        origin.forEach {
            val pointF = PointF()
            pointF.x = it.x
            pointF.y = it.y
            if (pointF.x == 0F) {
                pointF.x += 1
            } else if (pointF.x == 100F) {
                pointF.x -= 1
            }
            if (pointF.y == 0F) {
                pointF.y += 1
            } else if (pointF.y == 100F) {
                pointF.y -= 1
            }
            if (pointF.x < averageX) {
                pointF.x += 1
            } else if (pointF.x > averageX) {
                pointF.x -= 1
            }
            if (pointF.y < averageY) {
                pointF.y += 1
            } else if (pointF.y > averageY) {
                pointF.y -= 1
            }
            insetPoints.add(pointF)
        }
        return insetPoints
    }

    private fun createMaskItem(
        width: Int, height: Int,
        targetBitmap: CollageItemRenderer, maskPath: String): MaskItem? {
        if (targetBitmap.bitmap?.isRecycled != false) return null
        //蒙板裁剪后的结果图
        var maskBitmap: Bitmap
        //原图按centerCrop放入蒙板的矩阵
        val maskMatrix = Matrix()
        // Plain cells use inset copies. Custom masks use the raw points, so the mask spans the
        // full cell box.
        val cellPoints = if (TextUtils.isEmpty(maskPath)) {
            normalizePoints(targetBitmap.template.rawPoints)
        } else {
            ArrayList(targetBitmap.template.rawPoints)
        }

        // Bounding box in pixels; x from 2 to 49 at width 1000 gives originMinX 20 and actualWidth
        // 470.
        val originMinX = getMinCoordinate(cellPoints, 0) / 100 * width
        val originMinY = getMinCoordinate(cellPoints, 1) / 100 * height
        val actualWidth = getMaxCoordinate(cellPoints, 0) / 100 * width - originMinX
        val actualHeight = getMaxCoordinate(cellPoints, 1) / 100 * height - originMinY

        val sourceBitmap = if (TextUtils.isEmpty(maskPath)) {
            //一般layout
            //按照放到目标Rect的centerCrop规则设定矩阵
            val scale = max(actualWidth / targetBitmap.bitmap!!.width, actualHeight / targetBitmap.bitmap!!.height)
            // Center crop: the larger ratio covers the box and the overflow splits evenly, with
            // points scaled before shifting; a 1000x500 bitmap in a 470x470 box scales by 0.94 to
            // 940x470 and shifts x by -235.
            maskMatrix.setTranslate((actualWidth - targetBitmap.bitmap!!.width* scale) / 2.0f,(actualHeight - targetBitmap.bitmap!!.height* scale) / 2.0f)
            maskMatrix.preScale(scale,scale)

            // The white polygon is drawn in box-local coordinates and serves only as alpha for
            // DST_IN.
            val actualPath = buildPath(width, height, cellPoints)
            val pathPaint = Paint()
            pathPaint.color = Color.WHITE
            val srcBitmap = Bitmap.createBitmap(actualWidth.toInt(), actualHeight.toInt(), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(srcBitmap)
            canvas.drawPath(actualPath, pathPaint)

            maskBitmap = Bitmap.createBitmap(actualWidth.toInt(), actualHeight.toInt(), Bitmap.Config.ARGB_8888)
            srcBitmap
        } else {
            //自定义蒙板
            val srcBitmap = BitmapLoader.getInstance().loadMaskBitmap(maskPath, actualWidth.toInt(), actualHeight.toInt()) ?: return null
            // Scale uses the loaded mask's own size, which may differ from the size requested.
            val scale = (srcBitmap.width/targetBitmap.bitmap!!.width.toFloat()).coerceAtLeast(srcBitmap.height/targetBitmap.bitmap!!.height.toFloat())
            maskMatrix.setTranslate((srcBitmap.width - targetBitmap.bitmap!!.width * scale) / 2, (srcBitmap.height - targetBitmap.bitmap!!.height * scale) / 2)
            maskMatrix.preScale(scale, scale)

            maskBitmap = Bitmap.createBitmap(srcBitmap.width, srcBitmap.height, Bitmap.Config.ARGB_8888)
            srcBitmap
        }

        val canvas = Canvas(maskBitmap)
        val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        // The photo is drawn first as the destination, so DST_IN then clears everything outside
        // the mask's alpha.
        canvas.drawBitmap(targetBitmap.bitmap!!, maskMatrix, null)

        canvas.drawBitmap(sourceBitmap,0F,0F,maskPaint)
        maskPaint.xfermode = null

        val finalPositionMatrix = Matrix()
        finalPositionMatrix.setTranslate(originMinX, originMinY)
        // Maps the cut-out back onto the cell box; plain cells get a factor near 1 because box
        // sizes were truncated to Int, and custom masks are resized to the box.
        finalPositionMatrix.preScale(actualWidth / maskBitmap.width, actualHeight / maskBitmap.height)

        return MaskItem(maskBitmap, finalPositionMatrix)
    }

    private fun buildPath(width: Int, height: Int, cellPoints: ArrayList<PointF>): Path {
        val path = Path()
        val minX = getMinCoordinate(cellPoints, 0)
        val minY = getMinCoordinate(cellPoints, 1)
        cellPoints.forEachIndexed { i, point ->
            if (i == 0) {
                // Subtracting the minimums puts the shape's bounding corner at the bitmap origin.
                path.moveTo((point.x - minX) / 100 * width, (point.y - minY) / 100 * height)
            } else {
                path.lineTo((point.x - minX) / 100 * width, (point.y - minY) / 100 * height)
            }
        }
        path.close()
        return path
    }

    private fun flattenItems(width: Int, height: Int, array: SparseArray<MaskItem>): Bitmap? {
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        if (result != null) {
            val canvas = Canvas(result)
            // Walks by position in key order, so gaps in the item index keys left by skipped
            // items do not hide later items.
            for (i in 0 until array.size() step 1) {
                array.valueAt(i)?.apply {
                    canvas.drawBitmap(getBitmap(), getMatrix(), null)
                    // Each cut-out is recycled right after drawing, so a set of MaskItems can be
                    // flattened only once.
                    if (!getBitmap().isRecycled) {
                        getBitmap().recycle()
                    }
                }
            }
        }
        return result
    }

    /**
     * Pairs a cut-out bitmap with the matrix that places it on the final canvas.
     */
    inner class MaskItem(cachePic: Bitmap, locateMatrix: Matrix) {
        private var maskBitmap: Bitmap
        private var maskMatrix: Matrix

        init {
            maskBitmap = cachePic
            maskMatrix = locateMatrix
        }

        fun getBitmap(): Bitmap {
            return maskBitmap
        }

        fun getMatrix(): Matrix {
            return maskMatrix
        }
    }
}
