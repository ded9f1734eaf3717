/*
 * A second stateless listener object that ignores every tap.
 */
package com.bravonex.app.watermark.ui

import android.view.View

internal object NoOpClickListenerTwo : View.OnClickListener {
    override fun onClick(v: View) {
        // no-op
    }
}
