/*
 * Gson-mapped effect id and class name; validData is Transient, so Gson never reads or writes it.
 */
package com.bravonex.app.release.model3

import com.google.gson.annotations.SerializedName

data class FxValueDic constructor(
    @SerializedName("fx_id") private val fx_id: Int = 0,
    // fx class name
    @SerializedName("fx_classname") private val fx_classname: String = "",

    // holder value
    @Transient private var validData: Boolean = false
)
