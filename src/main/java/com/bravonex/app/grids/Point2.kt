/*
 * Integer coordinate pair with private setters, so values come only from Gson reading the x and y
 * keys, otherwise staying zero.
 */
package com.bravonex.app.grids

import com.google.gson.annotations.SerializedName

class Point2 {
    @SerializedName(value = "x")
    var x = 0
        private set

    @SerializedName(value = "y")
    var y = 0
        private set

    /**
     * Equality and hashCode both use x and y.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Point2) return false

        if (x != other.x) return false
        if (y != other.y) return false

        return true
    }

    override fun hashCode(): Int {
        var result = x
        result = 31 * result + y
        return result
    }

    override fun toString(): String {
        return "Points(x=$x, y=$y)"
    }
}
