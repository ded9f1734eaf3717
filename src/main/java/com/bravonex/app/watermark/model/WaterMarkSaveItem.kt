package com.bravonex.app.watermark.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.bravonex.app.release.model2.LayerParams
import com.bravonex.app.watermark.model2.ItemType
import com.bravonex.baselib.watermark.WatermarkInfo

/**
 * A watermark kept on the canvas between sessions: its id, name or text, info, image path, layer
 * attributes and the size of the canvas they were laid out on (0 in entries saved without it). The
 * attributes are stored as JSON (attribString), since their class depends on the kind of
 * watermark; the repository reads them back into attrib. The kind follows from the id.
 */
class WaterMarkSaveItem(
    @SerializedName("itemId") val itemId: Int,
    @SerializedName("itemName") val itemName: String,
    @SerializedName("watermarkInfo") val watermarkInfo: WatermarkInfo?,
    attrib: LayerParams?,
    @SerializedName("imagePath") val imagePath: String = "",
    @SerializedName("canvasWidth") val canvasWidth: Int = 0,
    @SerializedName("canvasHeight") val canvasHeight: Int = 0
) {
    @SerializedName("attrib")
    val attribString: String = Gson().toJson(attrib)

    @Transient
    var attrib: LayerParams? = attrib

    val style: ItemType
        get() = when (itemId) {
            in 2000..2999 -> ItemType.Text
            in 4000..4999 -> ItemType.Sticker
            in 5000..5999 -> ItemType.Image
            else -> ItemType.Resource
        }
}
