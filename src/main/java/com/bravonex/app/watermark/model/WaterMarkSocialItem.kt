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

/**
 * Exposes the watermark as a TextItem2. Text and style calls are forwarded to the wrapped item,
 * and each style setter rebuilds the watermark.
 */
class WaterMarkSocialItem(context: Context, interTextItem: TextItem2) : WaterMarkSocialDelegateItem(context, interTextItem), TextItem2 {

    /**
     * This is the same instance that the superclass keeps as textItem2, so style changes made here
     * are seen by createTextPaintInfo.
     */
    private val delegateItem: TextItem2 = interTextItem

    override fun copyItem(context: Context): BaseItem {
        return copy(context)
    }

    override fun createCopy(context: Context): WatermarkItem {
        return copy(context)
    }

    override fun create(context: Context): TextItem2 {
        return copy(context)
    }

    /**
     * After the base reset, the current rotation and scale are pushed into the text attributes so
     * that listeners see the reset transform.
     */
    override fun resetToInitial() {
        super.resetToInitial()
        getTextAttributes().rotation = rotation
        getTextAttributes().scale = scale
        getTextAttributes().notifyChange()
    }

    /**
     * The text attributes belong to the wrapped item. All the textAttributes updates in this class
     * write to that item's params.
     */
    override fun getTextAttributes(): TextLayerParams {
        return delegateItem.getTextAttributes()
    }

    override fun setItemScale(f: Float) {
        super.setItemScale(f)
        getTextAttributes().scale = getItemScale()
        getTextAttributes().notifyChange()
    }

    override fun getItemScale(): Float {
        return super.getItemScale()
    }

    override fun setSize(newWidth: Float, newHeight: Float) {
        super.setSize(newWidth, newHeight)
        getTextAttributes().rotation = rotation
        getTextAttributes().scale = scale
        getTextAttributes().notifyChange()
    }

    override fun getCurrentCenter(): FloatArray {
        val fs = super.getCurrentCenter()
        return fs
    }

    override fun getWidth(): Float {
        return super.getWidth()
    }

    override fun getHeight(): Float {
        return super.getHeight()
    }

    /**
     * The superclass is updated first, so getItemRotation returns the new value before it is
     * copied to the text attributes.
     */
    override fun setRotation(rotation: Float) {
        super.setRotation(rotation)
        getTextAttributes().rotation = getItemRotation()
        getTextAttributes().notifyChange()
    }

    override fun draw(canvas: Canvas) {
        drawItem(canvas)
    }

    /**
     * Deep-copies the wrapped item and serializes the listener as TextLayerParams so text-specific
     * fields survive the copy. The change listener is shared, not copied.
     */
    override fun copy(context: Context): WaterMarkSocialItem {
        val textItem = delegateItem.create(context)!!
        return WaterMarkSocialItem(context, textItem).also {
            copyStateTo(context, it)
            it.text3 = text3
            it.resourceId = resourceId
            val thiThisMarker = listener
            var param: TextLayerParams? = null
            if (thiThisMarker != null) {
                val gson = Gson()
                val jsonText = gson.toJson(thiThisMarker)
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
     * Despite its name, this sets the watermark text. It stores the text in text3, updates the
     * attributes and replaces the wrapped item's text with it (position -1).
     */
    override fun setFontPath(text: String) {
        text3 = text
        delegateItem.getTextAttributes().editName = text3
        delegateItem.getTextAttributes().notifyChange()
        delegateItem.insertText(text, -1)

    }

    override fun insertText(string: String, i: Int) {
        delegateItem.insertText(string,i)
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

    override fun setEditMode(z: Boolean) {
        delegateItem.setEditMode(z)
    }

    override fun setSelectMode(z: Boolean) {
        delegateItem.setSelectMode(z)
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

    override fun setColor(i: Int) {
        delegateItem.setColor(i)
        setColor2(i)
        // The watermark is rebuilt after each style change because the bitmap is cached. false and
        // the current infoType are passed to applyWatermarkWithType.
        applyWatermarkWithType(false, infoType)
    }

    override fun setShadowColor(i: Int) {
        delegateItem.setShadowColor(i)
        // The watermark text paint color stays the current text color through setColor2.
        setColor2(getColor())
        applyWatermarkWithType(false, infoType)
    }

    override fun setTypeface(fontType: Typeface) {
        delegateItem.setTypeface(fontType)
        setTypeface2(fontType)
        applyWatermarkWithType(false, infoType)
    }

    override fun setGravity(i: Int) {
        delegateItem.setGravity(i)
        applyWatermarkWithType(false, infoType)
    }

    override fun setStrokeWidth(f: Float) {
        delegateItem.setStrokeWidth(f)
        applyWatermarkWithType(false, infoType)
    }

    override fun clearShadow() {
        delegateItem.clearShadow()
        applyWatermarkWithType(false, infoType)
    }

    override fun setShadowOffset(f: Float, f2: Float) {
        delegateItem.setShadowOffset(f, f2)
        applyWatermarkWithType(false, infoType)
    }

    override fun clearStroke() {
        delegateItem.clearStroke()
        applyWatermarkWithType(false, infoType)
    }

    override fun setLineSpacing(f: Float, z: Boolean) {
        delegateItem.setLineSpacing(f, z)
        applyWatermarkWithType(false, infoType)
    }

    override fun setStrokeColor(i: Int) {
        delegateItem.setStrokeColor(i)
        applyWatermarkWithType(false, infoType)
    }

    override fun isChecked(): Boolean {
        return delegateItem.isChecked()
    }

    override fun applyTextItemAttrib(
        context: Context,
        attrib: TextLayerParams,
        z: Boolean,
        z1: Boolean,
        z2: Boolean
    ) {
        delegateItem.applyTextItemAttrib(context,attrib,z,z1,z2)
    }

    override fun getLineCount(): Int {
        return delegateItem.getLineCount()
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

    override fun setChecked(z: Boolean) {
       delegateItem.setChecked(z)
    }
}
