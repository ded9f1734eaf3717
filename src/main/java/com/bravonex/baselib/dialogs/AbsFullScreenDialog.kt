/*
 * Shows a frameless dialog that fills the window over a translucent scrim and closes on an outside
 * touch, and caches view lookups by id until the fragment's view is destroyed.
 */
package com.bravonex.baselib.dialogs

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import com.bravonex.baselib.R
import java.util.HashMap

open class AbsFullScreenDialog : DialogFragment() {
    /**
     * Alpha 0xAA (170 of 255) over black; subclasses change the scrim by overriding getScrimColor,
     * not this field.
     */
    private val scrimColor: Int = 0xaa000000.toInt()
    open fun getScrimColor() = scrimColor

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // setStyle must run before super.onCreateDialog, which builds the dialog with the theme
        // set here.
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialogStyle)
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.setBackgroundDrawable(ColorDrawable(getScrimColor()))
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT)
        return dialog
    }

    // cached view find functions
    private var cachedViews: HashMap<Int, View>? = null

    open fun findCachedView(id: Int): View? {
        // The map is created on first use, and only lookups that find a view are cached, so an id
        // that is not found, or any id while the view is null, is searched again on the next call.
        val viewMap = cachedViews ?: HashMap<Int, View>().apply { cachedViews = this }
        var result = viewMap[id]
        if (result == null) {
            result = view?.findViewById<View>(id)
            result?.let { viewMap[id] = result }
        }
        return result
    }

    open fun clearCachedViews() {
        cachedViews?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCachedViews()
    }
}
