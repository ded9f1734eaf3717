/*
 * Gson model shaped like WaterMarkTextMapResponse, mapping integer keys to DefaultLayerParams.
 */
package com.bravonex.app.watermark.data

import com.google.gson.annotations.SerializedName
import com.bravonex.app.release.model2.DefaultLayerParams

class WaterMarkTextMapResponseV2(
    @SerializedName("data") val data: HashMap<Int, DefaultLayerParams>
)
