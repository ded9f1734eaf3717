/*
 * Gson-mapped image adjustment values, all nullable. No parameter but validData has a default, so
 * building one in code needs all six values, and validData is Transient and never leaves the
 * object through Gson.
 */
package com.bravonex.app.release.model3

import com.google.gson.annotations.SerializedName

data class EnhanceValueDic constructor(
    @SerializedName("contrast") private var contrast: Float?,
    @SerializedName("hue") private var hue: Float?,
    @SerializedName("saturation") private var saturation: Float?,
    @SerializedName("brightness") private var brightness: Float?,
    @SerializedName("vignette") private var vignette: Float?,
    @SerializedName("sharpness") private var sharpness: Float?,
    // holder value
    @Transient private var validData: Boolean = false
)
