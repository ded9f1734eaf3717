/*
 * Holds the cinfo block that Gson reads from a layouts response: country, locale, platform, ip,
 * request ids and time, group, login and new flags, paging values and several Ml integers. Every
 * parameter has a default, so Kotlin generates a no-argument constructor and Gson leaves absent
 * keys at empty strings, false or zero instead of null. Keys are matched exactly as written, so
 * capitalized names such as "IsLogin" and "Page" must keep the server's casing.
 */
package com.bravonex.app.cloud.layouts

import com.google.gson.annotations.SerializedName

data class CloudLayoutsCInfoResponse(
    @SerializedName("country") var country: String = "",
    @SerializedName("locale") var locale: String = "",
    @SerializedName("platform") var platform: String = "",
    @SerializedName("ip") var ip: String = "",
    @SerializedName("is_test.omitempty") var isTestOmitempty: Boolean = false,
    @SerializedName("uid_str") var uidStr: String = "",
    @SerializedName("req_id") var reqId: String = "",
    @SerializedName("req_time") var reqTime: Int = 0,
    @SerializedName("group") var group: String = "",
    @SerializedName("IsLogin") var isLogin: Boolean = false,
    @SerializedName("aos_api_level") var aosApiLevel: Int = 0,
    @SerializedName("Page") var page: Int = 0,
    @SerializedName("PageSize") var pageSize: Int = 0,
    @SerializedName("IsNew") var isNew: Boolean = false,
    @SerializedName("StickerMl") var stickerMl: Int = 0,
    @SerializedName("FilterMl") var filterMl: Int = 0,
    @SerializedName("WowMl") var wowMl: Int = 0,
    @SerializedName("BackgroundMl") var backgroundMl: Int = 0,
    @SerializedName("PosterMl") var posterMl: Int = 0
)
