/*
 * Base watermark model with a serialized, mutable id and a private integer type code that getType
 * maps back to an ItemType object. Subclasses pass their ItemType value in, so the code is fixed
 * at construction.
 */
package com.bravonex.app.watermark.model2

import com.google.gson.annotations.SerializedName

open class WatermarkItem2 constructor(
    /**
     * ### Item identifier.
     */
    @SerializedName("id")
    var id : Int,
    type : Int
    )

{
    private val type : Int = type

    /**
     * Unmatched codes fall back to Resource, so 99 gives Resource; code 5 (Shape2) has no branch
     * and also gives Resource.
     */
    fun getType() : ItemType {
        return if (type == ItemType.Resource.value){
            ItemType.Resource
        } else if (type == ItemType.Image.value){
            ItemType.Image
        } else if (type == ItemType.Sticker.value){
            ItemType.Sticker
        } else if (type == ItemType.Text.value){
            ItemType.Text
        } else if (type == ItemType.Frame.value){
            ItemType.Frame
        } else if (type == ItemType.Effect.value){
            ItemType.Effect
        }
        else {
            ItemType.Resource
        }
    }


}
