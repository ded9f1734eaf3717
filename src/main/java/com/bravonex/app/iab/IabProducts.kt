/*
 * Keeps the subscription product IDs in monthly and annual lists, filled once by the init block,
 * and supplies a fixed public key string.
 */
package com.bravonex.app.iab

object IabProducts {
    private val SUBS_SKUS_1_MONTH: MutableList<String> = SkuListMonthly()
    private val SUBS_SKUS_YEAR: MutableList<String> = SkuListAnnual()

    private class SkuListMonthly : ArrayList<String>()

    private class SkuListAnnual : ArrayList<String>()

    /**
     * Returns the shared list itself, so any change a caller makes is seen by every later caller.
     */
    fun getMonthlySkus(): MutableList<String> = SUBS_SKUS_1_MONTH

    fun getAnnualSkus(): MutableList<String> = SUBS_SKUS_YEAR

    fun getPublicKey(): String =
        "YOUR_PLAY_LICENSE_PUBLIC_KEY"

    init {
        SUBS_SKUS_1_MONTH.add("com.collagemaker.app.monthly")
        SUBS_SKUS_1_MONTH.add("com.gallevio.photogrid.join_premium_intro_monthly_399")

        SUBS_SKUS_YEAR.add("com.collagemaker.app.annual")
    }
}
