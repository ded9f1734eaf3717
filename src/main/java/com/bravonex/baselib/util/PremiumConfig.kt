package com.bravonex.baselib.util

import com.bravonex.baselib.config.RemoteConfig

/** The premium plans' SKUs and the premium page's style, as the cloud config sets them. */
object PremiumConfig {
    @JvmStatic
    fun getYearlySku(): String = RemoteConfig.yearly_subscription_sku

    @JvmStatic
    fun getMonthlySku(): String = RemoteConfig.monthly_subscription_sku

    /** The plans offered when the dialog opens from the start pages. */
    @JvmStatic
    fun getPromoYearlySku(): String = RemoteConfig.splash_yearly_sku

    @JvmStatic
    fun getPromoMonthlySku(): String = RemoteConfig.splash_monthly_sku

    @JvmStatic
    fun getPageStyle(): Int = RemoteConfig.pay_cta
}
