/*
 * Gson model pairing an integer id with an optional list of Point2 values, read from JSON keys id
 * and points.
 */
package com.bravonex.app.grids

import com.google.gson.annotations.SerializedName

data class BasicGeometryGridLayout(
        @SerializedName(value = "id")
        val id: Int = 0,
        @SerializedName(value = "points")
        val points: List<Point2>? = null
)
