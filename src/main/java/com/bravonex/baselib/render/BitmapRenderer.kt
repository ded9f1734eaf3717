/*
 * Draws caller content into a new w×h bitmap: the callback paints through matrix onto an opW×opH
 * scratch bitmap, then the scratch bitmap's top-left fgW×fgH region is scaled onto the output with
 * filtering.
 */
package com.bravonex.baselib.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Rect

class BitmapRenderer {
    interface DrawCallback {
        fun draw(c: Canvas)
    }

    companion object {

        fun render(
                opW: Int, opH: Int,
                fgW: Int, fgH: Int,
                w: Int, h: Int,
                matrix: Matrix,
                callback: DrawCallback,
                config: Bitmap.Config
        ): Bitmap {

            val foreground = Bitmap.createBitmap(opW, opH, config)

            val foregroundCanvas = Canvas(foreground)
            foregroundCanvas.drawFilter = PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

            val output = Bitmap.createBitmap(w, h, config)
            val canvas = Canvas(output).apply {
                drawFilter = PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            }

            val paint = Paint()
            paint.isAntiAlias = true

            // The matrix is applied before the callback runs, so everything the callback draws is
            // transformed by it.
            foregroundCanvas.concat(matrix)
            callback.draw(foregroundCanvas)

            // For example, fgW=fgH=1000 and w=h=500 scale the top-left 1000×1000 region down by
            // half; any scratch area outside fgW×fgH is dropped.
            canvas.drawBitmap(foreground, Rect(0, 0, fgW, fgH),
                    Rect(0, 0, w, h), paint)

            // Only the scratch bitmap is recycled; the returned output belongs to the caller.
            foreground.recycle()
            return output
        }
    }
}
