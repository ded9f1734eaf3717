/*
 * Background settings that Gson reads and writes under the SerializedName keys. Every parameter
 * has a default, so Kotlin emits a no-arg constructor and any key missing from the JSON keeps its
 * default, while the Transient fields are never read or written by Gson.
 */
package com.bravonex.app.release.model3

import com.google.gson.annotations.SerializedName

data class BackgroundHistory constructor(
    @SerializedName("enableCustomBackground") private val enableCustomBackground: Int = 0,
    @SerializedName("type") private val type: Int = 0,
    @SerializedName("gradientType") private val gradientType: Int = 0,
    @SerializedName("colorString") private val colorString: String = "",
    @SerializedName("packageId") private val packageId: Long = 0L,
    @SerializedName("itemID") private val itemID: Long = 0L,
    @SerializedName("customImagePath") private var customImagePath: String? = "",
    // holder value
    @Transient private var validData: Boolean = false,
    @Transient private var color: Int = 0



)
