/*
 * Touch listener that consumes nothing: returning false lets the view process every touch event as
 * usual.
 */
package com.bravonex.app.release

import android.view.MotionEvent
import android.view.View

/**
 * 空的触摸事件监听器.
 *
 */
internal object NoOpTouchListener : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return false
    }
}
