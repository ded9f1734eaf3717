/*
 * Gson model holding the list of saved watermark items under the "data" key.
 */
package com.bravonex.app.watermark.data

import com.google.gson.annotations.SerializedName
import com.bravonex.app.watermark.model.WaterMarkSaveItem

class WaterMarkListResponse(
    @SerializedName("data") val data: ArrayList<WaterMarkSaveItem>
)
