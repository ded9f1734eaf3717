package com.bravonex.imagelib

/**
 * Paths and app hooks of the image library; the app hands its proxy in at start
 * (CollageApplication).
 */
object ImageLibPaths {
    object FilterAnalytics {
        @JvmStatic
        var clientProxy: ImageClientProxy? = null
    }
}
