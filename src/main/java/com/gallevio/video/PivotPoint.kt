/*
 * Anchor points about which ScaleMatrixCalculator applies its scaling.
 */
package com.gallevio.video

internal enum class PivotPoint {
    LEFT_TOP,
    CENTER,
    CENTER_BOTTOM,
}
