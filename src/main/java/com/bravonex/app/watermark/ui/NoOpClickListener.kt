/*
 * Shared listener that ignores taps, for views that need one.
 */
package com.bravonex.app.watermark.ui

import android.view.View

/**
 * 空监听器以占位。
 */
internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        // no-op
    }
}
