/*
 * Handles dialog cancellation by doing nothing when the dialog is cancelled.
 */
package com.bravonex.app.release

import android.content.DialogInterface

/**
 * 空的取消事件监听器.
 *
 */
class EmptyCancelListener : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
    }
}
