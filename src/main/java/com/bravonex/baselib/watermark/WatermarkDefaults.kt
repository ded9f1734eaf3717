package com.bravonex.baselib.watermark

/** Defaults of the watermark layers. */
object WatermarkDefaults {
    /** Outline width of a watermark as a part of the canvas's shorter side. */
    const val defaultScale = 0.004f

    /** Gap between a watermark and the canvas's right and bottom edges, as a part of its width. */
    const val MARGIN_RATIO = 0.02f
}
