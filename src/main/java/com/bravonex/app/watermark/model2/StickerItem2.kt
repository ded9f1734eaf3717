/*
 * Sticker watermark item carrying a name, resource id, image path and scale, always typed as
 * Sticker through the base constructor.
 */
package com.bravonex.app.watermark.model2

import com.google.gson.annotations.SerializedName

/**
 * resId maps to the JSON key "redId", the same key ResourceItem uses.
 */
class StickerItem2 constructor(id : Int = 0,
                               @SerializedName("name")
                               var name: String = "",
                               @SerializedName("redId")
                               var resId : Int = 0,
                               @SerializedName("imagePath")
                               var imagePath: String = "",
                               @SerializedName("scale")
                               var scale: Float = 0.0f): WatermarkItem2(id, type = ItemType.Sticker.value)
{

}
