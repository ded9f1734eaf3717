/*
 * Builds an android.graphics.Matrix that rescales a view-sized surface so the video content
 * matches a chosen ScalableType. Each mode derives x and y factors from the ratios of viewSize to
 * videoSize. It then hands them to scaleAroundPivot, which scales about the top-left, centre or
 * bottom-centre of the view. A zero dimension yields Infinity or NaN factors rather than an
 * exception, because the divisions are done in float.
 */
package com.gallevio.video

import android.graphics.Matrix
import kotlin.math.max
import kotlin.math.min

internal class ScaleMatrixCalculator(private val viewSize: VideoSize, private val videoSize: VideoSize) {
    var label = ""

    /**
     * Scales by video over view on each axis, which returns the content to its native pixel size.
     * For example, a view of 1000x500 with a video of 500x500 gives 0.5 and 1.
     */
    private fun computeDefaultMatrix() = scaleAroundPivot(
            videoSize.width / viewSize.width.toFloat(),
            videoSize.height / viewSize.height.toFloat(),
            PivotPoint.CENTER
    )

    /**
     * Every ScalableType value maps to a branch; NONE and CENTER produce identical factors about
     * the centre.
     */
    fun computeMatrix(scalableType: ScalableType): Matrix? =
            when (scalableType) {
                ScalableType.NONE -> computeDefaultMatrix()
                ScalableType.FIT_XY -> computeFitXyMatrix()
                ScalableType.FIT_CENTER -> computeFitCenterMatrix()
                ScalableType.CENTER -> computeCenterMatrix(PivotPoint.CENTER)
                ScalableType.CENTER_CROP -> computeCropMatrix(PivotPoint.CENTER)
                ScalableType.CENTER_BOTTOM -> computeCropMatrix(PivotPoint.CENTER_BOTTOM)
                ScalableType.FIT_WIDTH -> computeFitWidthMatrix(PivotPoint.CENTER)
                else -> null
            }

    private fun createScaleMatrix(scaleX: Float, scaleY: Float, pivotX: Float, pivotY: Float) = Matrix().apply {
        setScale(scaleX, scaleY, pivotX, pivotY)
    }

    private fun scaleAroundPivot(scaleX: Float, scaleY: Float, pivotPoint: PivotPoint) =
            when (pivotPoint) {
                PivotPoint.LEFT_TOP -> createScaleMatrix(scaleX, scaleY, 0f, 0f)

                PivotPoint.CENTER -> createScaleMatrix(
                        scaleX, scaleY, viewSize.width / 2f, viewSize.height / 2f
                )

                PivotPoint.CENTER_BOTTOM -> createScaleMatrix(
                        scaleX, scaleY, viewSize.width / 2f, viewSize.height.toFloat()
                )

                else -> throw IllegalArgumentException("Illegal PivotPoint")
            }

    /**
     * Uses the smaller ratio so the whole frame fits. For example, a view of 1000x500 with a video
     * of 500x500 gives xs 2, ys 1 and scale 1, so the factors are 0.5 and 1.
     */
    private fun scaleToFit(pivotPoint: PivotPoint): Matrix {
        val xs = viewSize.width / videoSize.width.toFloat()
        val ys = viewSize.height / videoSize.height.toFloat()
        val scale = min(xs, ys)
        return scaleAroundPivot(scale / xs, scale / ys, pivotPoint)
    }

    /**
     * Identity scale: the frame stretches to fill the view exactly.
     */
    private fun computeFitXyMatrix() = scaleAroundPivot(1f, 1f, PivotPoint.LEFT_TOP)

    private fun computeFitCenterMatrix() = scaleToFit(PivotPoint.CENTER)

    private fun computeCenterMatrix(pivotPoint: PivotPoint) = scaleAroundPivot(
            videoSize.width / viewSize.width.toFloat(),
            videoSize.height / viewSize.height.toFloat(),
            pivotPoint
    )

    /**
     * The larger ratio fills the view and crops the overflow; the same sizes give scale 2, so the
     * factors are 1 and 2.
     */
    private fun computeCropMatrix(pivotPoint: PivotPoint): Matrix {
        val xs = viewSize.width / videoSize.width.toFloat()
        val ys = viewSize.height / videoSize.height.toFloat()
        val scale = max(xs, ys)
        return scaleAroundPivot(scale / xs, scale / ys, pivotPoint)
    }

    /**
     * The x factor is always 1, so the width matches; height follows the width's ratio. For
     * example, a view of 1000x500 with a video of 500x500 gives a y factor of 2/1 = 2.
     */
    private fun computeFitWidthMatrix(pivotPoint: PivotPoint): Matrix {
        val xs = viewSize.width / videoSize.width.toFloat()
        return scaleAroundPivot(xs / xs, xs / (viewSize.height / videoSize.height.toFloat()), pivotPoint)
    }
}
