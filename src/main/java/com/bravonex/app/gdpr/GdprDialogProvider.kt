/*
 * Picks the dialog to show: GdprTermsUpdateDialog when GdprCheckUtils reports that new terms are
 * required, otherwise FooterGdprTermsUpdateDialog; each call builds a new instance.
 */
package com.bravonex.app.gdpr

import android.content.Context
import com.bravonex.baselib.release.GdprCheckUtils

class GdprDialogProvider {

    companion object {

        fun createDialog(context: Context): AbstractGdprTermsUpdateDialog {
            val isTermsUpdate = GdprCheckUtils.isNewTermsRequired(context)
            return when {
                isTermsUpdate -> GdprTermsUpdateDialog()
                else -> FooterGdprTermsUpdateDialog()
            }
        }
    }
}
