/*
 * Carries the response payload: an integer version, the layout packages and untyped tabs, either
 * list null when absent.
 */
package com.bravonex.app.cloud.layouts

import com.google.gson.annotations.SerializedName

data class CloudLayoutsData(
    @SerializedName("version") var version: Int = 0,
    @SerializedName("packages") var packages: List<CloudLayoutsPackage>? = null,
    @SerializedName("tabs") var tabs: List<Any>? = null
)
