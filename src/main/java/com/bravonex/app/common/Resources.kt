package com.bravonex.app.common

import com.bravonex.app.resources.background.BackgroundResourceManager

/**
 * Process-wide state the background list reads: the layout mode of the canvas, the pack the store
 * asked to show, and the kind of resource downloaded last (2 a background pack).
 */
object Resources {
    @JvmStatic
    var layoutMode = 0

    @JvmStatic
    var lastDownloadType = 0

    /** The package name of the downloaded background pack the store asked to open (EditorConfig's source tag), or "". */
    @JvmStatic
    fun getDisplyStoreInfoName(): String {
        val tag = EditorConfig.getSourceTag() ?: ""
        return if (BackgroundResourceManager.getInstance().getItems()?.any { it.packageName == tag } == true) tag else ""
    }
}
