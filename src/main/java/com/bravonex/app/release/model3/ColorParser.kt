/*
 * Turns color strings into packed ARGB ints and brace-wrapped text into typed number pairs,
 * falling back to the given default or null, and exposes shared default model instances.
 */
package com.bravonex.app.release.model3

import android.graphics.Color
import com.bravonex.baselib.resourcemap.TextSelectionColor as ResourceMapEntry

/**
 * Expects four space-separated 0..1 floats in R G B A order; "1 0.5 0 1" gives 255, 127, 0, 255,
 * an opaque orange. Fewer than four parts returns default, but a fifth or non-numeric part throws.
 */
fun parseFloatColor(colorString: String?, default: Int = 0x00000000): Int {
    colorString?.let {
        val rgb = IntArray(4) { 0 }
        var index = 0
        it.split(" ").forEach {
            rgb[index++] = (it.toFloat() * 255).toInt()
        }
        return if (index == 4) {
            Color.argb(rgb[3], rgb[0], rgb[1], rgb[2])
        } else {
            default
        }
    } ?: return default
}

fun parseHexColor(colorString: String?, default: Int = 0x00000000): Int {
    colorString?.let {
        try {
            // A 0x or 0X prefix is stripped; six-digit input such as 336699 carries no alpha byte
            // and comes out with alpha 0, and a leading # makes parsing fail and return default.
            val colorFormatted = if (it.uppercase().contains("0X"))
                it.uppercase().replace("0X", "") else it
            // parsed as Long so that 8-digit ARGB values with a high alpha fit
            val color = colorFormatted.toLong(radix = 16).toInt()
            return Color.argb(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color))
        } catch (e: Exception) {
            return default
        }
    } ?: return default
}
fun <T> parseTypedPair(typedPairString: String?, typeToken: String): Pair<T, T>? {
    return try {
        // "{1, 2}" with token "Int" yields Pair(1, 2); parts after the second are ignored, while a
        // single part or any parse error returns null.
        typedPairString?.replace("}", "")
            ?.replace("{", "")
            ?.split(",")
            ?.map {
                val data = it.trim()
                when {
                    typeToken.lowercase().contains("float") -> data.toFloat()
                    typeToken.lowercase().contains("double") -> data.toDouble()
                    typeToken.lowercase().contains("int") -> data.toInt()
                    typeToken.lowercase().contains("long") -> data.toLong()
                    else -> throw NumberFormatException("Unknown type")
                }
            }?.let {
                @Suppress("UNCHECKED_CAST")
                Pair(it[0] as T, it[1] as T)
            }
    } catch (e: Exception) {
        null
    }
}

/**
 * Top-level vals, so every caller shares these same instances.
 */
val defaultEnhance = EnhanceValueDic(0f, 0f, 0f, 0f, 0f, 0f)
val defaultFx = FxValueDic()
val defaultRange = ResourceMapEntry(
    0, Pair(0, 0), false)
val defaultBackground = BackgroundHistory()
