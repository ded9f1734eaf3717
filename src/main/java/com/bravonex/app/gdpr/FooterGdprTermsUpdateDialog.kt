/*
 * Shows a full-screen footer version of the terms dialog: terms text with clickable links and an
 * accept button, over a layer that swallows taps. Accepting sets the flag and relaunches the app.
 * Pressing Back schedules a delayed process exit instead of closing the dialog.
 */
package com.bravonex.app.gdpr

import android.app.Dialog
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.bravonex.app.R
import com.bravonex.baselib.util.TextLinkUtils

class FooterGdprTermsUpdateDialog() : AbstractGdprTermsUpdateDialog(), View.OnClickListener {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Set before super builds the Dialog so it uses this full-screen, frameless theme.
        super.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_FullScreen)
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val resId = R.layout.photo_etadpu_smret_rpdg_retoof_tnemgarf
        return inflater.inflate(resId, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // setupViews reads through requireView(), which already returns this view because
        // onCreateView has finished.
        setupViews(view)
        super.onViewCreated(view, savedInstanceState)
    }

    private fun setupViews(view: View) {
        // Registering the blocking layer makes it consume taps; onClick ignores its id, so those
        // taps do nothing.
        requireView().findViewById<View>(R.id.blocking_layer).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.footer_gdpr_accept).setOnClickListener(this)

        requireView().findViewById<TextView>(R.id.footer_aggrGdprDesc).apply {
            val terms = resources.getString(R.string.photo_eltit_hsalps_rpdg)
            // API 24 added the flags overload; older versions use the one-argument form.
            val text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(terms, Html.FROM_HTML_MODE_LEGACY)
            } else {
                Html.fromHtml(terms)
            }

            this.text = text
            TextLinkUtils.linkify(arrayOf(requireView().findViewById<TextView>(R.id.footer_aggrGdprDesc))).setOnLinkClickListener(linkClickListener)
        }

        // The Dialog exists here because DialogFragment creates it before the view.
        with(dialog!!) {
            setOnKeyListener(DialogInterface.OnKeyListener { di, keyCode, event ->
                return@OnKeyListener when {
                    (keyCode == KeyEvent.KEYCODE_BACK) -> {
                        // Only the key-up of Back is consumed, and it schedules the exit; its
                        // key-down and every other key return false for default handling.
                        if (event.action == KeyEvent.ACTION_UP) {
                            scheduleRestart()
                            true
                        } else {
                            false
                        }
                    }
                    else -> {
                        false
                    }
                }
            })
        }
    }

    override fun onClick(view: View?) {
        when {
            (view?.id == R.id.footer_gdpr_accept) -> acceptTerms()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
