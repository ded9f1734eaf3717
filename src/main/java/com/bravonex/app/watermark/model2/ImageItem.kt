package com.bravonex.app.watermark.model2

import com.google.gson.annotations.SerializedName

/**
 * ### Image item object representation
 *            the watermark container.
 */
class ImageItem constructor(id : Int = 0,
                            @SerializedName("imagePath")
                            var imagePath: String = "",
                            @SerializedName("thumbImagePath")
                            var thumbImagePath : String = "",
                            @SerializedName("scale")
                            var scale: Float = 0.0f) : WatermarkItem2(id, type = ItemType.Image.value){}
