/*
 * Pairs a numeric id with a template name, filled by Gson from the id and templateName JSON keys.
 */
package com.bravonex.app.grids

import com.google.gson.annotations.SerializedName

class LegacyGridLayout(
        @SerializedName(value = "id")
        val id: Int,
        @SerializedName(value = "templateName")
        val templateName: String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Uses an is check, so a subclass instance with equal fields counts as equal; hashCode
        // mixes the same two fields.
        if (other !is LegacyGridLayout) return false
        if (id != other.id) return false
        if (templateName != other.templateName) return false
        return true
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + templateName.hashCode()
        return result
    }

    override fun toString(): String {
        return "Legacy(id=$id, templateName=$templateName)"
    }
}
