/*
 * Scaling modes that ScaleMatrixCalculator turns into a video transform matrix.
 */
package com.gallevio.video

internal enum class ScalableType {
    CENTER_CROP,
    CENTER,
    FIT_XY,
    FIT_CENTER,
    NONE,
    CENTER_BOTTOM,
    FIT_WIDTH,
}
