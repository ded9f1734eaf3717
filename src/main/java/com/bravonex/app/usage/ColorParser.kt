/*
 * Turns a color string into an int, returning the given default whenever Color.parseColor throws,
 * such as for malformed input.
 */
package com.bravonex.app.usage

import android.graphics.Color

object ColorParser {
    @JvmStatic
    fun parseColor(color: String, defaultColor: Int): Int {
        var result = defaultColor
        try {
            result = Color.parseColor(color)
        } catch (e: Exception) {
        }
        return result
    }
}
