/*
 * Shows a two-button dialog. When a network is available, the positive button marks the client as
 * premium, notifies the listener and records scoreType as the source. The negative button only
 * closes the dialog, and every destroy reports onCancel to the listener.
 */
package com.bravonex.app.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.bravonex.app.R
import com.bravonex.app.release.PremiumDialogHelper.PremiumDialogListener
import com.bravonex.baselib.common.CommonHelper
import com.bravonex.baselib.network.NetworkUtils
import com.bravonex.baselib.prefs.AppPrefs
import com.bravonex.baselib.prefs.PremiumPrefs

/**
 * Every parameter has a default, so a no-argument constructor exists for the framework to rebuild
 * the dialog; a rebuilt dialog gets these defaults and a null callback.
 */
class ScoringGuideFragment(
    private val scoreType: Byte = 0,
    private val guideMode: Byte = 0,
    private val materialId: String = "",
    private val callback: PremiumDialogListener? = null
) : DialogFragment(), View.OnClickListener {

    private lateinit var positiveBtn: TextView
    private lateinit var negativeBtn: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // rebuilt after a turn without the fields and the callback the helper set: it closes
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.photo_tnemgarf_ediug_gnirocs, container, false)
        initViews(view)
        val dialog = dialog
        dialog?.window?.setBackgroundDrawableResource(R.color.photo_tnerapsnart)
        return view
    }

    private fun initViews(rootView: View) {
        positiveBtn = rootView.findViewById(R.id.positive_btn) as TextView
        negativeBtn = rootView.findViewById(R.id.negative_btn) as TextView
        positiveBtn.setOnClickListener(this)
        negativeBtn.setOnClickListener(this)
    }

    private fun dismissGuide() {
        val fragmentManager = fragmentManager
        // Dismisses only while attached and before state is saved, so a second call, or one made
        // after onSaveInstanceState, does nothing.
        if (fragmentManager != null && isAdded && !fragmentManager.isStateSaved()) {
            dismissAllowingStateLoss()
        }
    }

    override fun onClick(view: View?) {
        view ?: return
        when (view.id) {
            R.id.positive_btn -> {
                // Without a network the dialog stays open, and nothing is stored or reported.
                if (!NetworkUtils.isNetworkAvailable()) {
                    NetworkUtils.showNoNetworkDialog(activity)
                    return
                }
                PremiumPrefs.setClientPremium(true)
                callback?.onSuccess()
                callback?.onDismiss()
                dismissGuide()
                CommonHelper.refresh()
                // The Byte is widened to Int, so a scoreType of 3 is saved as 3 and a negative
                // byte stays negative.
                AppPrefs.getInstance().setBecamePremiumSource(scoreType.toInt())
            }
            R.id.negative_btn -> {
                dismissGuide()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Also runs after a positive click, so a listener gets onCancel after onSuccess and
        // onDismiss.
        callback?.onCancel()
    }
}
