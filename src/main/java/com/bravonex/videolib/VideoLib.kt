package com.bravonex.videolib

/**
 * Entry of the video library: the app hands in its proxy at start (CollageApplication).
 */
object VideoLib {
    /** The object itself, as Java callers name it. */
    @JvmField val instance: VideoLib = this

    private var clientProxy: VideoClientProxy? = null

    fun setClientProxy(proxy: VideoClientProxy?) {
        clientProxy = proxy
    }
}
