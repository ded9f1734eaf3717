/*
 * Returns heldDialog when one is present and otherwise falls back to the DialogFragment default
 * dialog, and empties its cached map once the fragment's view is destroyed.
 */
package com.bravonex.baselib.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.util.HashMap

class AlertDialogFragment : DialogFragment() {
    companion object

    private var heldDialog: Dialog? = null
    private var cachedViews: HashMap<*, *>? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return heldDialog ?: super.onCreateDialog(savedInstanceState)
    }
    fun clearCachedViews() {
        cachedViews?.clear()
    }
    override fun onDestroyView() {
        super.onDestroyView()
        clearCachedViews()
    }

}
