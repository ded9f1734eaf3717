/*
 * Shows a modal message while video work runs, with a cancel button as the only way to close it.
 * onAttach picks the listener, onCreateDialog turns off back-press and outside-touch dismissal,
 * and onViewCreated shows msg and wires the button to dismiss the dialog and then call the
 * listener.
 */
package com.bravonex.baselib.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.bravonex.baselib.FragmentArgumentDelegate
import com.bravonex.baselib.R

class VideoProcessingDialog : DialogFragment() {

    companion object

    interface Listener {
        fun onCancel()
    }

    private var listener: Listener? = null

    private var msg by FragmentArgumentDelegate<String>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment that implements Listener wins over the host context; if neither
        // implements it, listener stays null and cancel only dismisses.
        listener = parentFragment as? Listener ?: context as? Listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.photo_golaid_gnissecorp_oediv, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val cancelBtn = view.findViewById<Button>(R.id.cancel_btn)
        cancelBtn.setOnClickListener {
            dismissAllowingStateLoss()
            listener?.onCancel()
        }

        val msgView = view.findViewById<TextView>(R.id.msg_view)
        msgView.text = msg
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // With isCancelable false, back-press no longer dismisses the dialog, which keeps the
        // cancel button as the only way out.
        isCancelable = false
        dialog.setCanceledOnTouchOutside(false)

        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
