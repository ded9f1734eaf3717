/*
 * Builds the paints the wipe-out view uses: a blurred white brush for drawing into the mask, a
 * round stroke brush, and an eraser that cuts the mask out of what is already on the canvas.
 */
package com.bravonex.app.release.sticker.wipeout

import android.graphics.BlurMaskFilter
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode

internal class WipeOutPaints {
    companion object {
        fun createBlurPaint(radius: Float = 6f): Paint {
            return Paint().apply {
                isAntiAlias = true
                color = Color.WHITE
                // The blur radius, 6 by default, softens the edges of each wiped stroke in the
                // mask.
                maskFilter = BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL)
            }
        }

        /** A round white stroke of the given width, for the wiped strokes of the mask. */
        fun createStrokePaint(width: Float): Paint {
            return Paint().apply {
                isAntiAlias = true
                color = Color.WHITE
                style = Paint.Style.STROKE
                strokeWidth = width
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
        }

        fun createClearPaint(): Paint {
            return Paint().apply {
                isAntiAlias = true
                // DST_OUT keeps the destination only where the source is transparent, so opaque
                // parts of the mask erase the image below.
                xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
            }
        }
    }
}
