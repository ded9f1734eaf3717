/*
 * Watermark item backed by a resource id, a thumbnail resource id and a scale, always typed as
 * Resource. Gson reads and writes resId under the JSON key "redId", not "resId".
 */
package com.bravonex.app.watermark.model2

import com.google.gson.annotations.SerializedName

class ResourceItem constructor(id : Int = 0,
                               @SerializedName("redId")
                               var resId: Int = 0,
                               @SerializedName("thumbResId")
                               var thumbResId : Int = 0,
                               @SerializedName("scale")
                               var scale: Float = 0.0f) : WatermarkItem2(id, type = ItemType.Resource.value)
{

}
