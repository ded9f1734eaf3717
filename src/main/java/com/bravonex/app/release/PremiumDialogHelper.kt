/*
 * Chooses and shows the dialog offered for a premium item. When the cloud config enables the
 * rating route and the gift type is not 30, a rating-guide fragment is shown with the caller's
 * listener. Otherwise it shows a templated dialog whose positive button dismisses it and opens a
 * store listing, and whose cancel forwards to the listener.
 */
package com.bravonex.app.release

import androidx.fragment.app.FragmentManager
import com.bravonex.app.R
import com.bravonex.app.home.ScoringGuideFragment
import com.bravonex.baselib.common.CommonHelper
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.dialogs.DialogTemplate08
import com.bravonex.baselib.util.CommonCloudConfigUtils

object PremiumDialogHelper {
    /**
     * Exposes the object to Java callers as a static field, so they can write
     * PremiumDialogHelper.instance.
     */
    @JvmField
    val instance = this

    fun getPremiumBannerUrl(): String {
        return CommonCloudConfigUtils.getPremiumBannerUrl()
    }

    fun showPremiumDialog(
        giftType: Byte,
        dialogType: Byte,
        materialId: String,
        premiumDialogListener: PremiumDialogListener?,
        cancelable: Boolean = true,
        supportFragmentManager: FragmentManager
    ): Boolean {
        // the rating guide is never offered for gift type 30
        if (CommonCloudConfigUtils.isRatePremiumEnabled() && giftType != 30.toByte()) {
            val fragment = ScoringGuideFragment(
                giftType,
                dialogType,
                materialId,
                premiumDialogListener
            )
            // The return value reports whether the fragment was shown, whereas the fallback branch
            // always returns true.
            return DialogUtils.showDialogFragment(
                supportFragmentManager,
                fragment,
                "PremiumDlgFragment"
            )
        } else {
            val ctx = TheApplication.getAppContext()
            // Text comes from the application context, so no Activity is needed; the tag lets the
            // fragment manager find this dialog.
            DialogTemplate08.TemplateBuilder()
                .setDescription(ctx.resources.getString(R.string.photo_atc_etomorp_lairtretlif))
                .setPositiveButton(R.string.photo_atc_yks_drac_egaptluser) { dialog, _ ->
                    dialog.dismiss()
                    CommonHelper.openPlayStore("com.gridplus.collagemaker")
                }
                .setOnCancel { premiumDialogListener?.onCancel() }
                .show(supportFragmentManager, "GoToPGPlay")
        }

        return true
    }

    /** The premium dialogs' callback: the same events as PremiumDialogListener. */
    interface PremiumCallback : PremiumDialogListener

    /**
     * onSuccess has an empty default, so implementers supply only onCancel and onDismiss.
     */
    interface PremiumDialogListener {
        fun onSuccess() {}
        fun onCancel()
        fun onDismiss()
    }
}
