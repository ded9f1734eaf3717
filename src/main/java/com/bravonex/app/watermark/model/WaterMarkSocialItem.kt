/*
 * Wraps a TextItem2 so that a social watermark can also be edited as a text layer. It inherits the
 * icon-plus-label rendering and implements TextItem2 by forwarding to the same wrapped item the
 * parent keeps. Transform changes (scale, size, rotation, reset) are written into the wrapped
 * item's TextLayerParams and followed by notifyChange. Style setters forward to the wrapped item
 * and then call applyWatermarkWithType(false, infoType). setColor and setTypeface also update the
 * label paint fields the parent reads, and all three copy entry points go through copy.
 */
package com.bravonex.app.watermark.model

import android.content.Context
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.Typeface
import android.text.Editable
import android.text.Layout
import android.widget.TextView
import com.google.gson.Gson
import com.bravonex.app.release.BaseItem
import com.bravonex.app.release.WatermarkItem
import com.bravonex.app.release.model2.TextLayerParams
import com.bravonex.app.release.textitem.TextEditable
import com.bravonex.app.release.textitem.TextItem2

class WaterMarkSocialItem(context: Context, interTextItem: TextItem2) : WaterMarkSocialDelegateItem(context, interTextItem), TextItem2 {

    /**
     * Same object as the parent's textItem2, so style changes made through this class are what the
     * parent's bitmap builder reads back.
     */
    private val delegateItem: TextItem2 = interTextItem

    override fun copyItem(context: Context): BaseItem {
        return copy(context)
    }

    override fun createCopy(context: Context): WatermarkItem {
        return copy(context)
    }

    /**
     * copyItem, createCopy and create all return copy, so every copy is a WaterMarkSocialItem
     * whatever type the caller asks for.
     */
    override fun create(context: Context): TextItem2 {
        return copy(context)
    }

    /**
     * After the parent resets, the wrapped attributes receive the reset rotation and scale so they
     * stay in step with the watermark.
     */
    override fun resetToInitial() {
        super.resetToInitial()
        getTextAttributes().rotation = rotation
        getTextAttributes().scale = scale
        getTextAttributes().notifyChange()
    }

    /**
     * Every attribute read and write in this class goes to the wrapped item's TextLayerParams, not
     * to a separate set.
     */
    override fun getTextAttributes(): TextLayerParams {
        return delegateItem.getTextAttributes()
    }

    override fun setItemScale(scale: Float) {
        super.setItemScale(scale)
        // Stores the value read back through getItemScale, so the attributes record whatever the
        // parent kept after setItemScale.
        getTextAttributes().scale = getItemScale()
        getTextAttributes().notifyChange()
    }

    override fun getItemScale(): Float {
        return super.getItemScale()
    }

    override fun setSize(newWidth: Float, newHeight: Float) {
        super.setSize(newWidth, newHeight)
        // Rotation and scale are copied into the attributes after the parent has applied the new
        // size.
        getTextAttributes().rotation = rotation
        getTextAttributes().scale = scale
        getTextAttributes().notifyChange()
    }

    override fun getCurrentCenter(): FloatArray {
        return super.getCurrentCenter()
    }

    override fun getWidth(): Float {
        return super.getWidth()
    }

    override fun getHeight(): Float {
        return super.getHeight()
    }

    override fun setRotation(rotation: Float) {
        super.setRotation(rotation)
        // Uses getItemRotation rather than the rotation argument, so the stored value is whatever
        // the parent keeps.
        getTextAttributes().rotation = getItemRotation()
        getTextAttributes().notifyChange()
    }

    /**
     * Drawing goes through drawItem, the watermark path, not the wrapped text item's own drawing.
     */
    override fun draw(canvas: Canvas) {
        drawItem(canvas)
    }

    override fun copy(context: Context): WaterMarkSocialItem {
        // The wrapped item is cloned first so the copy never shares it. The params are then
        // deep-copied by a Gson round trip as TextLayerParams, and the source's change listener is
        // set on the copy, so both items share it.
        val textItem = delegateItem.create(context)!!
        return WaterMarkSocialItem(context, textItem).also {
            copyStateTo(context, it)
            it.labelText = labelText
            it.resourceId = resourceId
            val sourceParams = listener
            var param: TextLayerParams? = null
            if (sourceParams != null) {
                val gson = Gson()
                val jsonText = gson.toJson(sourceParams)
                param = gson.fromJson(jsonText, TextLayerParams::class.java)
            }
            it.listener = param
            val markerChangeListener = listener?.changeListener
            if (markerChangeListener != null)
                it.listener?.changeListener = markerChangeListener
        }
    }

    override fun getFontPath(): String {
        return delegateItem.getFontPath()
    }

    /**
     * Despite its name, this sets the watermark text. It stores the text in labelText, updates the
     * attributes and replaces the wrapped item's text with it (position -1).
     */
    override fun setFontPath(text: String) {
        labelText = text
        delegateItem.getTextAttributes().editName = labelText
        delegateItem.getTextAttributes().notifyChange()
        delegateItem.insertText(text, -1)

    }

    /**
     * Members that only forward, here and below, leave the watermark bitmap as it is; only the
     * style setters from setColor to setStrokeColor also call applyWatermarkWithType.
     */
    override fun insertText(string: String, index: Int) {
        delegateItem.insertText(string,index)
    }

    override fun getText(): String {
        return delegateItem.getText()
    }

    override fun getAlignment(): Layout.Alignment {
        return delegateItem.getAlignment()
    }

    override fun isMirrored(): Boolean {
        return delegateItem.isMirrored()
    }

    override fun isLocked(): Boolean {
        return delegateItem.isLocked()
    }

    override fun setEditMode(editing: Boolean) {
        delegateItem.setEditMode(editing)
    }

    override fun setSelectMode(selected: Boolean) {
        delegateItem.setSelectMode(selected)
    }

    override fun setEditable(text: Editable) {
        delegateItem.setEditable(text)
    }

    override fun setPoints(prePointF: PointF, afterPointF: PointF) {
        delegateItem.setPoints(prePointF, afterPointF)
    }

    override fun applyStyle() {
        delegateItem.applyStyle()
    }

    override fun clearStyle() {
        delegateItem.clearStyle()
    }

    override fun setAlignment(alignType: Layout.Alignment) {
        delegateItem.setAlignment(alignType)
    }

    override fun applyTo(pTextView: TextView) {
        delegateItem.applyTo(pTextView)
    }

    override fun isFlipped(): Boolean {
        return delegateItem.isFlipped()
    }

    override fun setStyleFrom(item: TextEditable) {
        delegateItem.setStyleFrom(item)
    }

    override fun copyStyleFrom(item: TextEditable) {
        delegateItem.copyStyleFrom(item)
    }

    override fun attachView(pTextView: TextView) {
        delegateItem.attachView(pTextView)
    }

    override fun getColor(): Int {
        return delegateItem.getColor()
    }

    override fun getGravity(): Int {
        return delegateItem.getGravity()
    }

    override fun setColor(color: Int) {
        // The color goes both to the wrapped item and to the label paint, which
        // createTextPaintInfo uses as the fill.
        delegateItem.setColor(color)
        setLabelColor(color)
        applyWatermarkWithType(false, infoType)
    }

    override fun setShadowColor(color: Int) {
        // The shadow color decides, in createTextPaintInfo, whether the stroke width becomes the
        // shadow radius.
        delegateItem.setShadowColor(color)
        // The watermark text paint color stays the current text color through setLabelColor.
        setLabelColor(getColor())
        applyWatermarkWithType(false, infoType)
    }

    override fun setTypeface(fontType: Typeface) {
        delegateItem.setTypeface(fontType)
        // The same typeface goes to the label paint, where createTextPaintInfo makes a bold
        // version of it.
        setLabelTypeface(fontType)
        applyWatermarkWithType(false, infoType)
    }

    override fun setGravity(gravity: Int) {
        // Gravity, stroke width, shadow offset, line spacing and stroke color are only stored in
        // the wrapped item before the rebuild call; the parent's builder reads stroke width,
        // stroke color, letter spacing and the shadow settings from it.
        delegateItem.setGravity(gravity)
        applyWatermarkWithType(false, infoType)
    }

    override fun setStrokeWidth(width: Float) {
        delegateItem.setStrokeWidth(width)
        applyWatermarkWithType(false, infoType)
    }

    override fun clearShadow() {
        delegateItem.clearShadow()
        applyWatermarkWithType(false, infoType)
    }

    override fun setShadowOffset(dx: Float, dy: Float) {
        delegateItem.setShadowOffset(dx, dy)
        applyWatermarkWithType(false, infoType)
    }

    override fun clearStroke() {
        delegateItem.clearStroke()
        applyWatermarkWithType(false, infoType)
    }

    override fun setLineSpacing(spacing: Float, update: Boolean) {
        delegateItem.setLineSpacing(spacing, update)
        applyWatermarkWithType(false, infoType)
    }

    override fun setStrokeColor(color: Int) {
        delegateItem.setStrokeColor(color)
        applyWatermarkWithType(false, infoType)
    }

    override fun isChecked(): Boolean {
        return delegateItem.isChecked()
    }

    override fun applyTextItemAttrib(
        context: Context,
        attrib: TextLayerParams,
        touchable: Boolean,
        isSticker: Boolean,
        replace: Boolean
    ) {
        // Forwards the whole attribute set unchanged and, unlike the style setters, does not call
        // applyWatermarkWithType.
        delegateItem.applyTextItemAttrib(context,attrib,touchable,isSticker,replace)
    }

    override fun getFontPosition(): Int {
        return delegateItem.getFontPosition()
    }

    override fun getShadowColor(): Int {
        return delegateItem.getShadowColor()
    }

    override fun getStrokeColor(): Int {
        return delegateItem.getStrokeColor()
    }

    override fun getStrokeWidth(): Float {
        return delegateItem.getStrokeWidth()
    }

    override fun getLetterSpacing(): Float {
        return delegateItem.getLetterSpacing()
    }

    override fun isShadowEnabled(): Boolean {
        return delegateItem.isShadowEnabled()
    }

    override fun getShadowRadius(): Float {
       return  delegateItem.getShadowRadius()
    }

    override fun setChecked(checked: Boolean) {
       delegateItem.setChecked(checked)
    }
}
