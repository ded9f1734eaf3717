/*
 * Receives the dialog-shown callback and takes no action at all.
 */
package com.bravonex.app.release

import android.content.DialogInterface

/**
 * 空的显示事件监听器.
 *
 */
class EmptyShowListener : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface) {
    }
}
