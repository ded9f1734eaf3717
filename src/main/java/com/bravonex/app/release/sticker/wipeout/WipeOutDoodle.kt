/*
 * Represents a wipe-out stroke with integer bounds and an optional mask attribute, and sets its
 * color to red on creation. The attribute holds the mask's scale, rotation, offset and flip, plus
 * a user scale set through setScale, and builds from them a Matrix that undoes the mask transform.
 * Call setScale before getMatrix so the matrix uses the current scale. Without an attribute,
 * setScale does nothing and getMatrix returns an identity matrix.
 */
package com.bravonex.app.release.sticker.wipeout

import android.graphics.Color
import android.graphics.Matrix
import com.bravonex.app.release.Doodle

class WipeOutDoodle : Doodle() {

    var left: Int = 0
    var top: Int = 0
    var right: Int = 0
    var bottom: Int = 0

    /**
     * Stays uninitialized until assigned, so every access below checks isInitialized first.
     */
    lateinit var attribute: WipeOutDoodleAttribute

    init {
        color = Color.RED
    }

    fun setScale(x: Float, y: Float) {
        if (this::attribute.isInitialized) {
            attribute.setUserScale(x, y)
        }
    }

    fun getMatrix(): Matrix {
        if (this::attribute.isInitialized) {
            return attribute.buildMatrix()
        }
        return Matrix()
    }

    data class WipeOutDoodleAttribute(
        val targetWidth: Int,
        val targetHeight: Int,
        val maskScaleX: Float,
        val maskScaleY: Float,
        val maskFlipped: Boolean,
        val maskRotationDegree: Float,
        val maskOffsetX: Float,
        val maskOffsetY: Float
    ) {
        /**
         * Both user scales default to 1, so buildMatrix works at full size until setUserScale is
         * called.
         */
        private var userScaleX: Float = 1f
        private var userScaleY: Float = 1f

        fun setUserScale(x: Float, y: Float) {
            userScaleX = x
            userScaleY = y
        }

        // Undoes the mask's scale, rotation and offset, in target coordinates scaled by the user scale.
        fun buildMatrix(): Matrix {
            val offsetX = maskOffsetX * userScaleX
            val offsetY = maskOffsetY * userScaleY
            // The size is truncated to Int and then halved with integer division, so the pivot
            // drops fractions: a targetWidth of 101 at scale 1 gives a pivot x of 50, not 50.5.
            val matrixWidth = (targetWidth * userScaleX).toInt()
            val matrixHeight = (targetHeight * userScaleY).toInt()
            val m = Matrix()
            m.reset()
            // The inverse scale and the negative rotation both pivot on the offset center, so the
            // mask center stays fixed while they are undone.
            m.postScale(
                1f / maskScaleX,
                1f / maskScaleY,
                (matrixWidth / 2) + offsetX,
                (matrixHeight / 2) + offsetY
            )
            m.postRotate(
                -maskRotationDegree,
                (matrixWidth / 2) + offsetX,
                (matrixHeight / 2) + offsetY
            )
            // Moving back by the offset lands the mask center on the plain center of the matrix
            // area.
            m.postTranslate(-offsetX, -offsetY)
            // The flip runs last and mirrors around the center without the offset, so it acts on
            // the already re-centred image.
            m.postScale(
                if (maskFlipped) -1f else 1f,
                1f,
                (matrixWidth / 2).toFloat(),
                (matrixHeight / 2).toFloat()
            )
            return m
        }
    }

    companion object {
    }
}
