/*
 * Text watermark item with a name, thumbnail path and scale, typed as Text. It can test its id
 * against the special ids from WatermarkIds.
 */
package com.bravonex.app.watermark.model2

import com.google.gson.annotations.SerializedName
import com.bravonex.app.watermark.model2.WatermarkIds.altId
import com.bravonex.app.watermark.model2.WatermarkIds.secondaryId

/**
 * ### Our text item extension implementation.
 */
class TextItem2 constructor(id : Int = 0,
                            @SerializedName("name")
                            var name: String = "",
                            @SerializedName("thumbImagePath")
                            var thumbImagePath : String = "",
                            @SerializedName("scale")
                            var scale: Float = 0.0f) : WatermarkItem2(id, type = ItemType.Text.value) {

    /**
     * Compares the inherited mutable id, so the answer changes if id is reassigned after
     * construction.
     */
    fun isSecondaryId(): Boolean {
        return this.id == secondaryId
    }

    /**
     * True only when id equals altId; a default-constructed item with id 0 matches neither special
     * id.
     */
    fun isAltId(): Boolean {
        return this.id == altId
    }
}
