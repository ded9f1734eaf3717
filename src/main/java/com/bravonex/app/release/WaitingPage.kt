/*
 * Builds a hidden overlay from a ViewStub that shows a message, a numeric progress value and an
 * optional cancel button. Cancel taps are forwarded to a Listener.
 */
package com.bravonex.app.release

import android.app.Activity
import android.view.View
import android.view.ViewStub
import android.widget.Button
import android.widget.Space
import android.widget.TextView
import com.bravonex.app.R

class WaitingPage(activity: Activity) : View.OnClickListener {

    interface Listener {
        fun onCancel()
    }

    private val root: View
    private val msgView: TextView
    private val progressView: TextView
    private val cancelButton: Button
    private val bottomSpace: Space

    private var listener:Listener? = null

    init {
        // Inflating removes the stub from the hierarchy, so a second WaitingPage on the same
        // activity finds no stub.
        root = activity.findViewById<ViewStub>(R.id.layout_vg_waiting_page).inflate()
        msgView = root.findViewById(R.id.msg_view)
        progressView = root.findViewById(R.id.progress_view)
        cancelButton = root.findViewById(R.id.cancel_btn)
        cancelButton.setOnClickListener(this)
        bottomSpace = root.findViewById(R.id.bottom_space)
        root.visibility = View.GONE
        // The activity must implement Listener or this cast throws ClassCastException; setListener
        // may replace or clear it later.
        listener = activity as Listener
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun show() {
        // Raises the overlay above its sibling views before showing it.
        root.bringToFront()
        root.visibility = View.VISIBLE
    }

    fun hide() {
        root.visibility = View.GONE
    }

    fun isShown() = root.visibility == View.VISIBLE

    fun setProgress(progress: Int) {
        // Shows the bare number, with no range check or unit.
        progressView.text = progress.toString()
    }

    fun setMessage(messageId: Int) {
        msgView.setText(messageId)
    }

    fun setCancelable(cancelable: Boolean) {
        // Exactly one of the cancel button and the bottom spacer is visible.
        if (cancelable) {
            cancelButton.visibility = View.VISIBLE
            bottomSpace.visibility = View.GONE
        } else {
            cancelButton.visibility = View.GONE
            bottomSpace.visibility = View.VISIBLE
        }
    }

    override fun onClick(view: View) {
        if (view.id == R.id.cancel_btn) {
            listener?.onCancel()
        }
    }

}
