/*
 * Gson-mapped settings for one layout cell. note is declared in the body, so it is left out of the
 * data class equals, hashCode, toString and copy, although Gson still writes it.
 */
package com.bravonex.app.release.model3

import com.google.gson.annotations.SerializedName

data class CustomLayoutInfo(

    @SerializedName("length")
    var length: Float? = 0.0f,
    @SerializedName("angle")
    var angle: Float? = 0.0f,
    @SerializedName("center")
    var center: ArrayList<Float>? = null,
    @SerializedName("mask_type")
    var mask_type: Int? = 0,
    @SerializedName("mask")
    var mask: String? = null,
    @SerializedName("scale")
    var scale: Float? = 0.0f,
    @SerializedName("name")
    var name: String? = null
) {
    var note: String = ""
}
