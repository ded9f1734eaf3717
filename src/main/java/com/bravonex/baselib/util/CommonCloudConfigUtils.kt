package com.bravonex.baselib.util

import com.bravonex.baselib.config.CloudConfigReader
import com.bravonex.baselib.config.RemoteConfigUtils

/** Premium settings that the cloud config sets: the dialog's banner, the rating offer. */
object CommonCloudConfigUtils {
    /** The premium dialog's header banner; empty keeps the layout's own header. */
    @JvmStatic
    fun getPremiumBannerUrl(): String =
        CloudConfigReader.getCloudConfig(null, "premiumplan", "banner_url", "")

    /** Whether a premium item offers the rating guide; off unless the cloud config turns it on. */
    @JvmStatic
    fun isRatePremiumEnabled(): Boolean = RemoteConfigUtils.isRatePremiumEnabled()
}
