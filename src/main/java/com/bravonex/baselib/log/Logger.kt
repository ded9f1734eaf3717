package com.bravonex.baselib.log

/** Step log of the editing screens; the lines go to the app's debug log. */
object Logger {
    @JvmStatic
    fun log(message: String) {
        com.bravonex.baselib.config.Logger.debug(message)
    }
}
