/*
 * Holds a grid preview's base URL, count and background color, read by Gson from keys base_url,
 * count and bgcolor, with camelCase getters returning the same fields.
 */
package com.bravonex.app.grids

import com.google.gson.annotations.SerializedName

class GridPreview(
        @SerializedName("base_url")
        val base_url: String,
        @SerializedName("count")
        val count: Int,
        @SerializedName("bgcolor")
        val bgcolor: String) {
    val baseUrl: String
        get() = base_url

    val bgColor: String
        get() = bgcolor

    /**
     * Requires the exact same runtime class plus matching fields; hashCode mixes the same three
     * fields, keeping the two consistent.
     */
    override operator fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as GridPreview

        if (base_url != other.base_url) return false
        if (count != other.count) return false
        if (bgcolor != other.bgcolor) return false

        return true
    }

    override fun hashCode(): Int {
        var result = base_url.hashCode()
        result = 31 * result + count
        result = 31 * result + bgcolor.hashCode()
        return result
    }

    override fun toString(): String {
        return "Preview(base_url=$base_url, count=$count, bgcolor=$bgcolor)"
    }
}
