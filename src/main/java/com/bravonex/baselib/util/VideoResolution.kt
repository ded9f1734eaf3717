/*
 * Decides from the device's high-quality camcorder profile whether video is Full HD. Allowing the
 * save-format switch also needs a stored preference and a remote flag.
 */
package com.bravonex.baselib.util

import android.media.CamcorderProfile
import com.bravonex.baselib.config.CrashReporter
import com.bravonex.baselib.config.RemoteConfigUtils
import com.bravonex.baselib.prefs.AppPrefs as GlobalPrefManager

/**
 * Video resolution helpers.
 */
val isFullHd: Boolean
    get() = getShortSide() >= 1080

fun getShortSide(): Int {
    return try {
        val camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH)
        // Takes the shorter frame side whatever the orientation, so 1920x1080 gives 1080; a null
        // profile or any exception gives 0.
        camcorderProfile?.let { profile ->
            if (profile.videoFrameHeight > profile.videoFrameWidth)
                profile.videoFrameWidth else profile.videoFrameHeight
        } ?: 0
    } catch (e: Exception) {
        CrashReporter.reportException(e)
        0
    }
}

val allowVideoSaveFormatSwitch: Boolean
    get() = GlobalPrefManager.getInstance().showSlideshowSaveDialog && isFullHd &&
            RemoteConfigUtils.isVideoSaveFormatSwitchEnabled()
