package com.bravonex.app.watermark.manager

import com.bravonex.app.watermark.data.WatermarkRepository
import com.bravonex.baselib.prefs.AppPrefs
import com.bravonex.baselib.watermark.WatermarkInfo

/** The app's own watermark, which a user who has not paid keeps on the photo, and the handles free to all. */
object WatermarkState {
    fun hasDefaultWatermark(): Boolean = AppPrefs.getInstance().watermarkEnable

    fun defaultWatermarkData(): WatermarkInfo = WatermarkRepository.createWatermarkInfo()

    fun isFreeSocial(id: Int): Boolean = WatermarkRepository.isLockedId(id)
}
