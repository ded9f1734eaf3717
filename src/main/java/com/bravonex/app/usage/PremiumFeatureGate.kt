/*
 * Reports whether a premium feature is on; it always returns false and ignores the context.
 */
package com.bravonex.app.usage

import android.content.Context

object PremiumFeatureGate {
    fun isEnabled(context: Context): Boolean {
        return false
    }
}
