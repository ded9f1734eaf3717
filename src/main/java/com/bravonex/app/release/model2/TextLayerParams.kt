/*
 * Adds text styling to the base layer fields, guarding each setter with isEnabled so a disabled
 * layer ignores writes here just as in the base class. Gson writes these fields and the inherited
 * ones into one JSON object. The SerializedName keys, not the property names, must stay stable for
 * saved data to load.
 */
package com.bravonex.app.release.model2

import android.graphics.Color
import com.google.gson.annotations.SerializedName

class TextLayerParams: LayerParams() {

    @SerializedName("wrap")
    var wrap: Boolean = false
        set(value) {
            // Reads the public isEnabled because the base flag is private.
            if (isEnabled) field = value
        }


    @SerializedName("wrapLength")
    var wrapLength: Float = 0f
        set(value) {
            if (isEnabled) field = value
        }

    @SerializedName("letterSpace")
    var letterSpace: Float = 0f
        set(value) {
            if (isEnabled) field = value
        }


    /**
     * Nullable, so a JSON null is stored as null, and readers must allow for it.
     */
    @SerializedName("editName")
    var editName: String? = ""
        set(value) {
            if (isEnabled) field = value
        }


    @SerializedName("fontIndex")
    var fontIndex: Int = -1
        set(value) {
            if (isEnabled) field = value
        }


    @SerializedName("fontName")
    var fontName: String = ""
        set(value) {
            if (isEnabled) field = value
        }


    /**
     * Foreground and stroke colours share the same white default.
     */
    @SerializedName("textForegroundColor")
    var textForegroundColor: Int = Color.WHITE
        set(value) {
            if (isEnabled) field = value
        }

    @SerializedName("textStrokeColor")
    var textStrokeColor: Int = Color.WHITE
        set(value) {
            if (isEnabled) field = value
        }

    /**
     * Gson leaves this default when the key is missing but writes null for an explicit JSON null,
     * so the nullable fields here may be null after loading.
     */
    @SerializedName("strokeScale")
    var strokeScale: Float? = 1f
        set(value) {
            if (isEnabled) field = value
        }


    @SerializedName("enableStroke")
    var enableStroke: Boolean? = false
        set(value) {
            if (isEnabled) field = value
        }


    @SerializedName("enableShadowLayout")
    var enableShadowLayout: Boolean? = false
        set(value) {
            if (isEnabled) field = value
        }


    @SerializedName("radius")
    var radius: Float? = 0f
        set(value) {
            if (isEnabled) field = value
        }


    /**
     * 0xFFFFFFFF is a Long literal, so toInt() is needed; it wraps to -1, the same ARGB value as
     * Color.WHITE.
     */
    @SerializedName("textShadowColor")
    var textShadowColor: Int = 0xFFFFFFFF.toInt()
        set(value) {
            if (isEnabled) field = value
        }


    @SerializedName("shadowOffsetX")
    var shadowOffsetX: Float? = 1f
        set(value) {
            if (isEnabled) field = value
        }


    @SerializedName("shadowOffsetY")
    var shadowOffsetY: Float? = 1f
        set(value) {
            if (isEnabled) field = value
        }


    @SerializedName("enableBackground")
    var enableBackground: Int = 0
        set(value) {
            if (isEnabled) field = value
        }

    @SerializedName("bgType")
    var bgType: Int? = 2
        set(value) {
            if (isEnabled) field = value
        }


    @SerializedName("bgColor")
    var bgColor: Int? = 2
        set(value) {
            if (isEnabled) field = value
        }


    /**
     * The key spelling "BgPattenIndex0" differs from the property name; renaming the property
     * keeps old JSON readable, but changing the key does not.
     */
    @SerializedName("BgPattenIndex0")
    var bgPattern0: Int? = 0
        set(value) {
            if (isEnabled) field = value
        }


    @SerializedName("BgPattenIndex1")
    var bgPattern1: Int? = 0
        set(value) {
            if (isEnabled) field = value
        }


    @SerializedName("bgCustomPath")
    var bgCustomPath: String? = ""
        set(value) {
            if (isEnabled) field = value
        }


    @SerializedName("bgValueType")
    var bgValueType: Int? = 4
        set(value) {
            if (isEnabled) field = value
        }


    @SerializedName("bgProductId")
    var bgProductId: String? = ""
        set(value) {
            if (isEnabled) field = value
        }

    @SerializedName("wrapRatio")
    var wrapRatio: Float = 0.5f
        set(value) {
            if (isEnabled) field = value
        }

    @SerializedName("lineSpace")
    var lineSpace: Float = 1f
        set(value) {
            if (isEnabled) field = value
        }

    @SerializedName("alignment")
    var alignment: Int = 1
        set(value) {
            if (isEnabled) field = value
        }

    /** Normal, bold, italic or both (Typeface styles). */
    @SerializedName("typefaceStyle")
    var typefaceStyle: Int = 0
        set(value) {
            // As in every setter here, the guard only affects assignments in code; Gson sets the
            // field directly when loading.
            if (isEnabled) field = value
        }
}
