package com.bravonex.app.common

/**
 * Process-wide state the background list reads: the layout mode of the canvas, the pack the store
 * asked to show, and the kind of resource downloaded last (2 a background pack).
 */
object Resources {
    @JvmStatic
    var layoutMode = 0

    @JvmStatic
    var lastDownloadType = 0

    private var displayStoreInfoName = ""

    /** The package name of the pack to open once the background list is loaded, or "". */
    @JvmStatic
    fun getDisplyStoreInfoName(): String = displayStoreInfoName

    @JvmStatic
    fun setDisplyStoreInfoName(name: String?) {
        displayStoreInfoName = name ?: ""
    }
}
