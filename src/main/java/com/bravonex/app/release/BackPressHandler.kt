package com.bravonex.app.release

interface BackPressHandler {
    /**
     * Called when back is pressed.
     * @param duringAnimation Flag to inform the handler that it's in the middle of animation
     */
    fun onBackPressed(duringAnimation: Boolean): Boolean

    /**
     * Called once the handler's UI has been dismissed.
     */
    fun onDismissed() {}
}
