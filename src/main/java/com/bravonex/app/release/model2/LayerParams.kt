/*
 * Holds a layer's transform and validity for Gson, with a freeze switch: while disabled, setters
 * drop writes and notifyChange does nothing. Setters never notify on their own.
 */
package com.bravonex.app.release.model2

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

open class LayerParams {

    @SerializedName("validData")
    var valid = false
        set(value) {
            // A write while disabled is ignored silently and the old value stays.
            if (enabled) field = value
        }

    @SerializedName("rotate")
    var rotation = 0f
        set(value) {
            if (enabled) field = value
        }

    @SerializedName("offsetX")
    var offsetX = 0f
        set(value) {
            if (enabled) field = value
        }

    @SerializedName("offsetY")
    var offsetY = 0f
        set(value) {
            if (enabled) field = value
        }

    @SerializedName("scale")
    var scale = 1f
        set(value) {
            if (enabled) field = value
        }

    @SerializedName("alpha")
    var alpha = 255
        set(value) {
            if (enabled) field = value
        }

    @Expose(serialize = false, deserialize = false)
    @Transient
    private var enabled = true

    val isEnabled: Boolean
        get() = enabled

    fun disable() {
        enabled = false
    }

    fun enable() {
        enabled = true
    }

    @Expose(serialize = false, deserialize = false)
    @Transient
    var changeListener: ((LayerParams) -> Unit)? = null

    fun listenChanges(block: ((LayerParams) -> Unit)) {
        changeListener = block
    }

    fun notifyChange() {
        changeListener?.let {
            if (enabled) {
                it(this)
            }
        }
    }

    /**
     * Gson writes the fields of the runtime type and sets the new object's fields directly,
     * skipping the enabled guard. Keys that clz lacks are dropped, and its extra fields keep their
     * defaults.
     */
    fun <R :LayerParams> copyAs(clz:Class<R>):R {
        val gson = Gson()
        val json = gson.toJson(this)
        return gson.fromJson(json, clz)

    }
}
