package com.bravonex.cloudlib

/**
 * Entry of the cloud library: the app hands in its proxy at start (CollageApplication).
 */
object CloudLib {
    /** The object itself, as Java callers name it. */
    @JvmField val instance: CloudLib = this

    private var clientProxy: CloudClientProxy? = null

    fun setClientProxy(proxy: CloudClientProxy?) {
        clientProxy = proxy
    }

    fun getClientProxy(): CloudClientProxy? = clientProxy
}
