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

    /** The package name of the pack the store asked to open (EditorConfig's source tag), or "". */
    @JvmStatic
    fun getDisplyStoreInfoName(): String = EditorConfig.getSourceTag() ?: ""
}
