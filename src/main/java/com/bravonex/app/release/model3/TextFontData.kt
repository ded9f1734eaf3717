/*
 * Wraps a nullable font name and builds a .ttf download address from it; equality, hash and text
 * form depend on the name alone.
 */
package com.bravonex.app.release.model3

class TextFontData {
    val fontName: String? = null

    /**
     * A null name yields an address ending in "null.ttf".
     */
    val fontUrl: String
        get() = "http://cdn.assets.example/fonts/" + fontName + ".ttf"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TextFontData) return false

        return fontName == other.fontName
    }

    override fun hashCode(): Int {
        return fontName?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "TextFontData(fontName=$fontName)"
    }
}
