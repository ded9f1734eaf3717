/*
 * Gson-mapped grid description: a path, a size list and a list of per-cell layout entries.
 */
package com.bravonex.app.release.model3

import com.google.gson.annotations.SerializedName

data class CustomGridLayout(

    @SerializedName("path")
    var path: String? = null,
    @SerializedName("size")
    var size: ArrayList<Int>? = null,
    @SerializedName("custom_layout")
    var customLayout: ArrayList<CustomLayoutInfo>? = null,
)
