package com.bravonex.util.gate

import android.app.Activity

/**
 * Runs the given callbacks straight away.
 */
object CallbackGate {

    /**
     * Single-method interface, so a Kotlin lambda can be passed wherever a Callback is expected.
     */
    fun interface Callback {
        fun onComplete()
    }

    // Never raised, so isAccepted() always reports false.
    private var accepted = false

    fun isAccepted(): Boolean = accepted

    /**
     * Every argument but callback is ignored; a non-null callback runs at once on the calling
     * thread.
     */
    fun runWithCallback(
        requestCode: Int,
        needFirstRankDelay: Boolean,
        activity: Activity?,
        callback: Callback?,
        callbackType: Int
    ) {
        callback?.onComplete()
    }

    /**
     * delayMs is ignored and the callback runs immediately, with no waiting.
     */
    fun runAfterDelay(callback: Callback?, delayMs: Int) {
        callback?.onComplete()
    }
}
