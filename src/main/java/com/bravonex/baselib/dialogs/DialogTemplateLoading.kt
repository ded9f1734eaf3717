/*
 * Shows a full-screen loading overlay that the user cannot dismiss. onCreateDialog makes the
 * window transparent, removes the dim behind it, stretches it to match the parent and turns off
 * outside-touch cancelling. onCreateView then inflates the loading layout.
 */
package com.bravonex.baselib.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import com.bravonex.baselib.R

class DialogTemplateLoading : DialogFragment() {

    private var viewCache: HashMap<Int, View>? = null


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        dialog.setCanceledOnTouchOutside(false)
        // isCancelable false also blocks the back key, so only code can dismiss the overlay.
        isCancelable = false
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With attachToRoot false the layout is returned unattached, for the fragment to place in
        // the dialog.
        return inflater.inflate(R.layout.photo_gnidaol_golaid_nommoc, container, false)
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    companion object LoadingCompanion {

    }
}
