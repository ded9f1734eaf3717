/*
 * Wraps one layouts reply: the cinfo block, the payload data, and an integer code that is 0 when
 * absent.
 */
package com.bravonex.app.cloud.layouts

import com.google.gson.annotations.SerializedName

data class CloudLayoutsResponse(
    @SerializedName("cinfo") var cinfo: CloudLayoutsCInfoResponse? = null,
    @SerializedName("data") var data: CloudLayoutsData? = null,
    @SerializedName("code") var code: Int = 0
)
