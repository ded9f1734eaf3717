package com.bravonex.app.watermark.model

import android.content.Context
import android.graphics.Typeface
import android.text.Layout
import com.bravonex.app.release.BackPressHandler
import com.bravonex.app.release.BaseItem
import com.bravonex.app.release.TextItem
import com.bravonex.app.release.WatermarkItem
import com.bravonex.app.release.model2.LayerParams
import com.bravonex.app.release.model2.TextLayerParams
import com.bravonex.app.release.text.TextModes
import com.bravonex.app.watermark.model2.WatermarkIds
import com.bravonex.app.watermark.model2.newlineSuffix
import com.bravonex.app.watermark.model2.titleSuffix
import com.bravonex.baselib.watermark.WatermarkInfo

class WaterMarkNameItem(
    context: Context,
    private val watermark: WatermarkItem
) : TextItem(context), BackPressHandler {

    // Original text (without suffix)
    var watermarkName: String = ""

    // Optional callback handed to the text layer params when none are set yet
    private var onStyleApplied: ((LayerParams) -> Unit)? = null

    // Relative watermark position
    private var relativeX: Float = 0.5f
    private var relativeY: Float = 0.4f

    init {
        // Text style via attributes will assign its own params
        textLayerParams = null
        // Every name's matrix scales and turns about its top left, as randomizePosition sets for a
        // typed one, so a saved translate brings a restored name back in the same place; rotate and
        // scaleBy move it back so the gestures turn and scale it about its box centre.
        setPivotX(0f)
        setPivotY(0f)
    }

    override fun rotate(delta: Float) = aboutCentre { super.rotate(delta) }

    override fun scaleBy(factor: Float): Boolean = aboutCentre { super.scaleBy(factor) }

    /** Runs change, then moves the name back so its box centre stays where it was. */
    private inline fun <T> aboutCentre(change: () -> T): T {
        updateMatrix()
        val before = center
        val result = change()
        updateMatrix()
        val after = center
        translate(before[0] - after[0], before[1] - after[1])
        return result
    }

    override fun copyItem(context: Context): BaseItem = copy(context)

    override fun createCopy(context: Context): TextItem = copy(context)

    override fun createCopyAny(context: Context): Any = copy(context)

    fun setOnStyleApplied(listener: ((LayerParams) -> Unit)?) {
        onStyleApplied = listener
    }

    override fun getItemType(): Int = TextModes.getModeOne()

    // The slot keeps the raw name; the displayed text carries the suffix
    override fun getTextAttributes(): TextLayerParams = super.getTextAttributes().also { it.editName = watermarkName }

    val watermarkType: Int
        get() = watermark.infoType

    val watermarkInfo: WatermarkInfo?
        get() = watermark.watermarkInfoRef

    override fun onBackPressed(dismiss: Boolean): Boolean = watermark.onBackPressed(dismiss)
    override fun onDismissed() = watermark.onDismissed()

    override fun copy(context: Context): WaterMarkNameItem {
        // Copy of the wrapped watermark item
        val wmCopy = watermark.createCopy(context)
        val copy = WaterMarkNameItem(context, wmCopy).apply {
            this@WaterMarkNameItem.copyStateTo(context, this)
            // Preserve original text and settings
            watermarkName = this@WaterMarkNameItem.watermarkName
            onStyleApplied = this@WaterMarkNameItem.onStyleApplied
            // The copy starts without text layer params; its first applied style assigns its own
            textLayerParams = null
        }
        return copy
    }

    fun updateText(text: String) {
        // Append suffix by watermark type
        val display =
            when (watermarkType) {
                // The displayed text gets a type-specific suffix, while editName keeps the raw
                // text without it.
                WatermarkIds.secondaryId ->  text + titleSuffix
                WatermarkIds.altId -> text + newlineSuffix
                else -> text
            }
        updateContent(display)
        textLayerParams?.editName = text
        textLayerParams?.notifyChange()
        refreshLayout()

        // The altId type is always centred after each text update.
        if (watermarkType==WatermarkIds.altId){
            setAlignment(Layout.Alignment.ALIGN_CENTER)
        }
    }

    override fun onAlphaChanged(value: Int) {
        // Intentionally does nothing
    }

    /** Places the item at its relative position, shifted horizontally by a random offset of up to 40% of the canvas width, its left edge kept so that it stays inside the canvas */
    fun randomizePosition() {
        val w = itemWidth
        val h = itemHeight

        // Translation and pivot are cleared so that setPosition places the item's top-left
        // directly.
        setTranslateX(0f)
        setTranslateY(0f)
        setPivotX(0f)
        setPivotY(0f)

        val maxSpan = (canvasWidth * 0.4).toInt()
        // The offset is uniform in (-maxSpan, maxSpan), e.g. a canvas width of 1000 gives up to
        // ±400px.
        val offsetX = (Math.random() * (if (Math.random() > 0.5) maxSpan else -maxSpan)).toInt()

        // The item is centred on its relative point, e.g. 0.5 of width, before the random X offset
        // is applied; the left edge is then clamped so that the whole item stays on the canvas.
        val posX = (relativeX * canvasWidth - w / 2f + offsetX).coerceIn(0f, maxOf(0f, (canvasWidth - w).toFloat()))
        val posY = relativeY * canvasHeight - h / 2f
        setPosition(posX, posY)
    }

    override fun applyAttrib(
        context: Context,
        attrib: TextLayerParams,
        withPosition: Boolean,
        sizeLocked: Boolean,
        toCopyAlign: Boolean
    ) {
        // Both param sets are disabled while fields are copied so that the intermediate state
        // isn't broadcast. They are re-enabled at the end.
        textLayerParams?.disable()
        attrib.disable()

        // Basic paint/layout
        textForegroundColor = attrib.textForegroundColor
        // A fontIndex of -1 means the default typeface. Any other index is loaded.
        val tf = if (attrib.fontIndex == -1) Typeface.DEFAULT else loadTypeface(attrib.fontIndex)
        typeface = tf
        // The layout is rebuilt after the typeface changes, since text measurement depends on it.
        layout = createLayout(typeface)
        applyTypeface(tf)
        textStrokeColor = attrib.textStrokeColor
        alpha = attrib.alpha
        // These nullable attributes must be set on attrib, or the !! throws a
        // NullPointerException.
        strokeScale = if (attrib.enableStroke == true) attrib.strokeScale!! else 0f
        textShadowColor = attrib.textShadowColor
        radius = attrib.radius!!

        // Shadow geometry
        shadowOffsetX = attrib.shadowOffsetX!!
        shadowOffsetY = shadowOffsetX
        enableShadowLayout = attrib.enableShadowLayout!!

        // Geometry transforms
        if (withPosition) {
            // The attrib values are absolute, so the base scale, position and rotation are removed
            // to get values relative to the base.
            if (!sizeLocked) setScale(attrib.scale / baseScale())
            setPosition(attrib.offsetX - baseX(), attrib.offsetY - baseY())
            setRotation(attrib.rotation - baseRotation())
        }

        // Listener bridge
        val finalParams = attrib
        // The previous params' change listener is carried over to the new params. onStyleApplied
        // is used only on the first apply, when no params exist yet.
        if (textLayerParams != null) {
            finalParams.changeListener = textLayerParams?.changeListener
        } else {
            finalParams.changeListener = onStyleApplied
        }
        textLayerParams = finalParams

        // Update layout and adjust height
        updateLayout()
        updateBounds()
        // The layout height is recomputed after the layout and bounds are updated, because it
        // depends on them.
        val newLayoutHeight = computeLayoutHeight()
        setLayoutHeight(newLayoutHeight)
        alignMode = 2

        textLayerParams?.enable()
        attrib.enable()

        // The current content is re-applied so that the text is re-rendered with the new style.
        updateContent(contentText())
    }

    fun applyInfo(info: WatermarkInfo) {
        watermark.setWatermarkInfo(info)
    }
}
