/*
 * Gson model mapping integer keys to TextLayerParams under the "data" key.
 */
package com.bravonex.app.watermark.data

import com.google.gson.annotations.SerializedName
import com.bravonex.app.release.model2.TextLayerParams

class WaterMarkStyleMapResponse(
    @SerializedName("data") val data: HashMap<Int, TextLayerParams>
)
