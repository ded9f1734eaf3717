/*
 * Gson maps one font entry's JSON keys onto these nullable fields. FontListViewModel copies each
 * field into a FontResourceInfo, using 0 for a missing size or CRC and 1 for a missing type.
 */
package com.bravonex.app.release.font

import com.google.gson.annotations.SerializedName

data class FontData (
  @SerializedName("name") val name: String? = null,
  @SerializedName("preview") val preview: String? = null,
  @SerializedName("size") val size: Int? = null,
  @SerializedName("language") val language: String? = null,
  @SerializedName("CRC") val crc: Int? = null,
  @SerializedName("realName") val realName: String? = null,
  @SerializedName("type") val type: Int? = null,
  @SerializedName("tags") val tags: List<String>? = null
)
