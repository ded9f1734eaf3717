/*
 * Declares the text-editing contract for an item: its text, alignment, font path, flip and mirror
 * state, and lock flag. It also covers moving styling between items or onto a TextView, and
 * switching between edit and select modes.
 */
package com.bravonex.app.release.textitem

import android.graphics.PointF
import android.text.Editable
import android.text.Layout
import android.widget.TextView

interface TextEditable {

    fun getAlignment(): Layout.Alignment

    fun setEditable(editable: Editable)

    fun getText(): String

    fun setPoints(topLeft: PointF, bottomLeft: PointF)

    fun setAlignment(alignment: Layout.Alignment)

    fun setStyleFrom(source: TextEditable)

    fun insertText(text: String, index: Int)

    fun isLocked(): Boolean

    fun getFontPath(): String

    fun setFontPath(fontPath: String)

    fun isFlipped(): Boolean
    fun isMirrored(): Boolean

    fun copyStyleFrom(sourceItem: TextEditable)

    fun applyTo(targetTextView: TextView)

    fun applyStyle()

    fun clearStyle()

    /**
     * Implementors that don't override this always report false, even after setEditMode(true).
     */
    fun isEditing(): Boolean = false
    fun setEditMode(editing: Boolean)
    fun setSelectMode(selected: Boolean)

    /**
     * Both setters default to doing nothing, so implementors need not support underline or shadow.
     */
    fun setUnderlined(value: Boolean) {}
    fun setShadowed(value: Boolean) {}
}
