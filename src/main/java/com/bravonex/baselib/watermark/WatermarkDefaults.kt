package com.bravonex.baselib.watermark

/** Defaults of the watermark layers. */
object WatermarkDefaults {
    /** Outline width of a watermark as a part of the canvas's shorter side. */
    const val defaultScale = 0.004f
}
