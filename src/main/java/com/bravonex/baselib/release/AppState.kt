package com.bravonex.baselib.release

/**
 * Whether an activity of the app is in the foreground; ParentActivity sets it on resume and
 * clears it on pause.
 */
object AppState {
    @JvmStatic
    var isForeground: Boolean = false
}
