/*
 * Gson model mapping integer keys to DefaultLayerParams under the "data" key.
 */
package com.bravonex.app.watermark.data

import com.google.gson.annotations.SerializedName
import com.bravonex.app.release.model2.DefaultLayerParams

class WaterMarkTextMapResponse(
    @SerializedName("data") val data: HashMap<Int, DefaultLayerParams>
)
