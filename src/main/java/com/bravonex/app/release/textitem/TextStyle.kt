/*
 * Declares the styling contract for a text item: color, typeface, stroke, shadow, gravity, letter
 * spacing and line spacing. Each stroke and shadow property has getters, setters and a clear call,
 * and attachView ties the style to a TextView.
 */
package com.bravonex.app.release.textitem

import android.graphics.Typeface
import android.widget.TextView

interface TextStyle {
    fun getStrokeColor(): Int

    fun getStrokeWidth(): Float

    fun getShadowColor(): Int

    fun getShadowRadius(): Float

    fun getColor(): Int

    fun getFontPosition(): Int

    fun getGravity(): Int

    fun getLetterSpacing(): Float

    fun setColor(color: Int)

    fun setTypeface(typeface: Typeface)

    fun setStrokeWidth(width: Float)

    fun isShadowEnabled(): Boolean

    fun setShadowOffset(dx: Float, dy: Float)

    fun setStrokeColor(color: Int)

    fun setShadowColor(color: Int)

    fun setGravity(gravity: Int)

    /**
     * The update flag is passed along with the spacing value, so callers can set spacing without
     * forcing an update.
     */
    fun setLineSpacing(spacing: Float, update: Boolean)

    fun clearShadow()

    fun clearStroke()

    fun attachView(textView: TextView)
}
