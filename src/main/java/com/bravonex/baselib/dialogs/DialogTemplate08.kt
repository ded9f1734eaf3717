/*
 * TemplateBuilder writes the text, button and listeners straight into the fragment's fields before
 * show, and none of them goes into arguments. onCreateDialog builds an AlertDialog from those
 * fields, and onCancel passes a cancel on to the listener.
 */
package com.bravonex.baselib.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/** A message with one positive button. */
class DialogTemplate08 : DialogFragment() {
    private var description: CharSequence? = null
    @StringRes
    private var positiveRes = 0
    private var positiveListener: DialogInterface.OnClickListener? = null
    private var cancelListener: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // rebuilt from saved state without the builder's text and listeners: it closes
        if (positiveRes == 0) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // keeps the fields the builder set across configuration changes
        retainInstance = true
        // A positiveRes of 0 would leave the button without text; onCreate has already closed such
        // a dialog.
        return AlertDialog.Builder(requireContext())
            .setMessage(description)
            .setPositiveButton(positiveRes, positiveListener)
            .create()
    }

    /**
     * Only a cancel reaches cancelListener; the positive button dismisses the dialog without
     * calling it.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        cancelListener?.invoke()
    }

    /**
     * Each builder wraps the one fragment it creates. The setters return the builder for chaining,
     * and show returns that fragment.
     */
    class TemplateBuilder {
        private val dialog = DialogTemplate08()

        fun setDescription(description: CharSequence?): TemplateBuilder {
            dialog.description = description
            return this
        }

        fun setPositiveButton(@StringRes textRes: Int, listener: DialogInterface.OnClickListener?): TemplateBuilder {
            dialog.positiveRes = textRes
            dialog.positiveListener = listener
            return this
        }

        fun setOnCancel(listener: (() -> Unit)?): TemplateBuilder {
            dialog.cancelListener = listener
            return this
        }

        /**
         * Adds the fragment under the tag; the returned fragment can later be dismissed directly.
         */
        fun show(manager: FragmentManager, tag: String): DialogTemplate08 {
            dialog.show(manager, tag)
            return dialog
        }
    }
}
