package com.bravonex.app.watermark.model

import com.google.gson.annotations.SerializedName
import com.bravonex.app.release.model2.LayerParams
import com.bravonex.app.watermark.model2.ItemType
import com.bravonex.baselib.watermark.WatermarkInfo

/**
 * A watermark kept on the canvas between sessions: its id, name or text, info, image path and
 * layer attributes. Its kind follows from the id range.
 */
class WaterMarkSaveItem(
    @SerializedName("itemId") val itemId: Int,
    @SerializedName("itemName") val itemName: String,
    @SerializedName("watermarkInfo") val watermarkInfo: WatermarkInfo?,
    @SerializedName("attrib") val attrib: LayerParams?,
    @SerializedName("imagePath") val imagePath: String = "",
    @SerializedName("text") val text: String? = null,
    @SerializedName("lineCount") val lineCount: Int = 0
) {
    constructor(itemId: Int, itemName: String, imagePath: String, attrib: LayerParams?, text: String? = null, lineCount: Int = 0) :
            this(itemId, itemName, null, attrib, imagePath, text, lineCount)

    val style: ItemType
        get() = when (itemId) {
            in 2000..2999 -> ItemType.Text
            in 4000..4999 -> ItemType.Sticker
            in 5000..5999 -> ItemType.Image
            else -> ItemType.Resource
        }
}
