/*
 * Gson model shaped like WaterMarkStyleMapResponse, mapping integer keys to TextLayerParams.
 */
package com.bravonex.app.watermark.data

import com.google.gson.annotations.SerializedName
import com.bravonex.app.release.model2.TextLayerParams

class WaterMarkStyleMapResponseV2(
    @SerializedName("data") val data: HashMap<Int, TextLayerParams>
)
