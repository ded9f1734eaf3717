/*
 * Holder pairing an optional bitmap with a scale that defaults to 0.
 */
package com.bravonex.app.watermark

import android.graphics.Bitmap

class WatermarkLayer {
    var bitmap: Bitmap? = null
    var scale = 0.0f
}
