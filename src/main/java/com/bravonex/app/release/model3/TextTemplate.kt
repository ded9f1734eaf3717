/*
 * Describes a template as a list of Text layers and a size stored as "{w,h}" text. size parses
 * that text once and caches the result, including the zero fallback. Equality and hashing use the
 * layer list and the raw size string, so templates whose Text items are equal pair by pair compare
 * equal.
 */
package com.bravonex.app.release.model3

import com.google.gson.annotations.SerializedName

class TextTemplate {
    private var cachedSize: Pair<Float, Float>? = null

    @SerializedName("textItemList") var textItemList: ArrayList<Text>? = null
        private set
    @SerializedName("templateSize") private val templateSize: String? = null

    val size: Pair<Float, Float>
        get() {
            cachedSize?.let { return it }
            return try {
                // E.g. "{1080,1920}" gives (1080.0, 1920.0); a missing string throws at !! and,
                // like a bad number, ends in the cached (0, 0).
                val newSizeStrValues = templateSize!!.replace("}", "")
                        .replace("{", "")
                        .split(",")
                        .map(String::toFloat)
                Pair(newSizeStrValues[0], newSizeStrValues[1]).also { cachedSize = it }
            } catch (ex: Exception) {
                Pair(0f, 0f).also { cachedSize = it }
            }
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TextTemplate) return false

        if (textItemList != other.textItemList) return false
        if (templateSize != other.templateSize) return false

        return true
    }

    override fun hashCode(): Int {
        var result = textItemList?.hashCode() ?: 0
        result = 31 * result + (templateSize?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "TextTemplate(textItemList=$textItemList, templateSize=$templateSize)"
    }
}
