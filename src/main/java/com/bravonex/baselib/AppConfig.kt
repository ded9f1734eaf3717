package com.bravonex.baselib

object AppConfig {
    /**
     * Fixed false, so every URL below resolves to its non-dev value.
     */
    private val DEBUG = false
    val gridShortcut = "com.bravonex.app.shortcut.grid"
    val editShortcut = "com.bravonex.app.shortcut.edit"
    /** The app server on this machine (system property "app.server", e.g. its stand-in): when set, every API host is it. */
    private val localServer: String? = System.getProperty("app.server")
    val devApiUrl = localServer ?: "http://dev-api.imageapp.example"
    val apiUrl = localServer ?: if (DEBUG) devApiUrl else "https://api.imageapp.example"
    val stageApiUrl = localServer ?: if (DEBUG) devApiUrl else "http://stage-api.imageapp.example"
    private val ppApiUrl = localServer ?: if (DEBUG) devApiUrl else "http://pp-api.imageapp.example"
    val cdnApiUrl = localServer ?: if (DEBUG) devApiUrl else "https://cdn-api.imageapp.example"
    private val debugTrackingId = "<APP_ID_DEBUG>"
    /**
     * The debug id is never selected by this object.
     */
    val trackingId = "<APP_ID>"

    /** The app's hook, handed in by the Application at start; its presence marks the config ready. */
    interface AppListener {
        /** The app's store id. */
        fun getAppId(): String
    }

    private var listener: AppListener? = null

    @JvmStatic
    fun init(listener: AppListener) {
        this.listener = listener
    }

    @JvmStatic
    fun isReady(): Boolean = listener != null

    @JvmStatic
    fun isDebug(): Boolean = DEBUG

    @JvmStatic
    fun isDebugMode(): Boolean = DEBUG
}
