/*
 * Builds a watermark image made of a square decor icon, loaded from resourceId, with labelText to
 * its right. createWatermarkBitmap calls buildWatermarkBitmap. That method uses a pre-rendered
 * text bitmap from createTextBitmapInfo, which exists only when the wrapped item is a TextItem, or
 * else a TextPaint from createTextPaintInfo, then sizes and composes the output. The decoded decor
 * and its thumbnail stay cached in fields between calls, and the thumbnail is rebuilt only when
 * the decor is reloaded or the thumbnail is recycled. createCopy clones the wrapped text item and
 * the layer params into a new instance.
 */
package com.bravonex.app.watermark.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Typeface
import android.media.ThumbnailUtils
import android.text.TextPaint
import android.text.TextUtils
import com.google.gson.Gson
import com.bravonex.app.common.util.DisplayUtils
import com.bravonex.app.release.BaseItem
import com.bravonex.app.release.BitmapLoader
import com.bravonex.app.release.TextItem
import com.bravonex.app.release.WatermarkItem
import com.bravonex.app.release.model2.LayerParams
import com.bravonex.app.release.textitem.TextItem2
import com.bravonex.app.watermark.WatermarkLayer
import com.bravonex.app.watermark.marker.Marker
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.runIfNotNull
import com.bravonex.baselib.runIfNull

/**
 * Watermark item that renders a decor icon from resourceId followed by labelText, taking its text
 * style from the wrapped TextItem2.
 */
open class WaterMarkSocialDelegateItem(
    context: Context,
    interTextItem: TextItem2
) : WatermarkItem(context) {

    /**
     * Source of the shadow, stroke and letter-spacing values and, when it is a TextItem, of the
     * rendered text bitmap.
     */
    private val textItem2: TextItem2 = interTextItem

    var labelText: String = ""

    var resourceId = 0

    /**
     * Decoded from resourceId on the first build and again whenever it has been recycled; if
     * decoding leaves it null, buildWatermarkBitmap returns null.
     */
    private var decorBitmap: Bitmap? = null

    /**
     * Square copy of the decor scaled to the text height; readable from outside but written only
     * in this class, and recycled whenever the decor is reloaded.
     */
    var thumbBitmap: Bitmap? = null
        private set

    private var typeface: Typeface? = null

    private var styleListener: Marker? = null

    /**
     * Fill color for the painted text; setLabelColor replaces it, and createCopy does not carry it
     * over.
     */
    private var color: Int = Color.WHITE
    private val shadowType: Int = -21

    fun setLabelTypeface(fontType: Typeface?) {
        this.typeface = fontType
    }

    fun setStyleListener(styleListener: Marker?) {
        this.styleListener = styleListener
    }

    fun setLabelColor(color: Int) {
        this.color = color
    }

    /**
     * The returned layer's bitmap can be null when the decor cannot be decoded or the thumbnail
     * cannot be built.
     */
    override fun createWatermarkBitmap(
        newWidth: Float,
        newHeight: Float,
        fromWidth: Float
    ): WatermarkLayer {
        val waterMarkBitmap = buildWatermarkBitmap(labelText)
        val watermarkLayer = WatermarkLayer()
        watermarkLayer.bitmap = waterMarkBitmap
        return watermarkLayer
    }

    private fun createTextPaintInfo(text: String): TextPaintInfo {

        val paint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)
        paint.color = color
        paint.alpha = 255
        // A fixed size, so the text height, and with it the icon size, does not follow the item
        // scale; for example, if ascent is -119 and descent is 31, the height is 150 px.
        paint.textSize = 128f
        if (typeface == null) {
            paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        } else {
            paint.typeface = Typeface.create(typeface, Typeface.BOLD)
        }
        paint.setShadowLayer(2f, 0f, 1f, 0x4D000000)
        paint.textAlign = Paint.Align.LEFT


        val fontMetrics = paint.fontMetrics
        val ascent = fontMetrics.ascent.toInt()
        val descent = fontMetrics.descent.toInt()
        val bounds = Rect()
        paint.getTextBounds(text, 0, text.length, bounds)
        val width = paint.measureText(text).toInt()
        val height = descent - ascent

        // The shadow radius comes from the stroke width only when the wrapped item's shadow color
        // equals shadowType and its shadow is enabled; every other case sets radius 0. Each branch
        // replaces the shadow layer set above.
        if (textItem2.getShadowColor() == shadowType) {
            if (textItem2.isShadowEnabled()) {
                paint.setShadowLayer(
                    textItem2.getStrokeWidth(),
                    textItem2.getLetterSpacing(),
                    textItem2.getLetterSpacing(),
                    textItem2.getStrokeColor()
                )
            } else {
                paint.setShadowLayer(
                    0f,
                    textItem2.getLetterSpacing(),
                    textItem2.getLetterSpacing(),
                    textItem2.getStrokeColor()
                )
            }
        } else {
            paint.setShadowLayer(
                0f,
                textItem2.getLetterSpacing(),
                textItem2.getLetterSpacing(),
                textItem2.getStrokeColor()
            )
        }
        // Ascent and descent are passed so the text can be placed on its baseline.
        return TextPaintInfo(null, paint, width, height, ascent, descent)
    }

    private fun createTextBitmapInfo(): TextPaintInfo {
        // Only a TextItem can render itself here; any other TextItem2 gets a zero-size info with
        // no bitmap, so the paint path is used.
        return if (textItem2 is TextItem) {
            val w = (textItem2 as TextItem).width.toInt()
            val h = (textItem2 as TextItem).height.toInt()
            // The bitmap is sized to the item's width and height, and the info reports the larger
            // of those and the rendered result, e.g. a 300x80 item with a 320x90 result gives
            // 320x90.
            val bitmap = BitmapLoader.getInstance().obtainBitmap(w, h, Bitmap.Config.ARGB_8888)!!
            val bitmapCanvas = Canvas(bitmap)
            val result = (textItem2 as TextItem).renderText(bitmapCanvas)
            TextPaintInfo(result, null, w.coerceAtLeast(result.width), h.coerceAtLeast(result.height))
        } else {
            TextPaintInfo(null, null, 0, 0)
        }
    }

    // Draws the decor icon followed by the text, either as the rendered text bitmap or with the text paint.
    private fun buildWatermarkBitmap(text: String): Bitmap? {
        val textInfo = createTextBitmapInfo()
        val paintInfo = createTextPaintInfo(text)
        var drawInfo: TextPaintInfo? = null
        // Picks one of the two infos by whether textInfo.bitmap is null: the rendered text bitmap
        // when one exists, otherwise the painted text.
        textInfo.bitmap.runIfNotNull {
            drawInfo = textInfo
        }.runIfNull {
            drawInfo = paintInfo
        }
        // Reloading the decor also drops the old thumbnail, so it is rebuilt below from the new
        // decor; a failing recycle is ignored.
        if (decorBitmap == null || decorBitmap!!.isRecycled) {
            decorBitmap = BitmapFactory.decodeResource(
                TheApplication.getAppContext().resources, resourceId
            )
            try {
                this.thumbBitmap?.recycle()
            } catch (e: Exception) {
            }
            thumbBitmap = null
        }
        if (decorBitmap == null) {
            return null
        }
        // With no usable text size there is nothing to scale the icon to, so the full-size decor
        // is returned as it is.
        if (drawInfo == null || drawInfo!!.textNameWidth <= 0 || drawInfo!!.textNameHeight <= 0) {
            return decorBitmap
        }
        // A thumbnail that still exists is reused even if the text height has changed since it was
        // built.
        if (thumbBitmap == null || thumbBitmap!!.isRecycled) {
            // Square thumbnail whose side equals the text height, so the icon lines up with one
            // text line. No options are passed to extractThumbnail, so the decor bitmap is kept.
            thumbBitmap = ThumbnailUtils.extractThumbnail(
                decorBitmap!!,
                drawInfo!!.textNameHeight,
                drawInfo!!.textNameHeight,
                0
            )
        }
        if (thumbBitmap == null) {
            return null
        }
        // An empty label yields only the icon, sized to the text height.
        if (TextUtils.isEmpty(text)) {
            return thumbBitmap
        }
        // Layout is icon, padding, text, padding: with a 150 px thumbnail, 36 px padding and 400
        // px of text the width is 150 + 36 + 400 + 36 = 622.
        val padding = DisplayUtils.dpToPx(context, 12f)
        val wmBitmapWidth = thumbBitmap!!.width + padding
        val bitmapWidth = (wmBitmapWidth + drawInfo?.textNameWidth!! + padding)
        // The height is the larger of the icon and the rendered text bitmap, or the text height.
        val bitmapHeight = thumbBitmap?.height?.coerceAtLeast(drawInfo?.bitmap?.height ?: drawInfo!!.textNameHeight)
        val bitmap = BitmapLoader.getInstance().obtainBitmap(bitmapWidth, bitmapHeight!!, Bitmap.Config.ARGB_8888)!!
        val bitmapCanvas = Canvas(bitmap)
        val paint = Paint()
        // SCREEN blends each source onto the transparent target, and the same paint is used for
        // the icon and for the rendered text bitmap.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SCREEN)
        paint.isAntiAlias = true
        paint.isFilterBitmap = true
        bitmapCanvas.drawBitmap(
            thumbBitmap!!, 0f,
            0f, paint
        )
        drawInfo!!.bitmap.runIfNotNull {
            bitmapCanvas.drawBitmap(
                drawInfo?.bitmap!!, thumbBitmap!!.width + padding.toFloat(),
                0f, paint
            )
        }.runIfNull {
            // Painted text is placed at -ascent, so with ascent -119 the baseline sits at y = 119
            // and the glyph tops reach y = 0.
            bitmapCanvas.drawText(
                text, thumbBitmap!!.width + padding.toFloat(),
                -drawInfo!!.ascent.toFloat(), drawInfo?.paint ?: Paint()
            )
        }

        return bitmap
    }

    /**
     * Carries either a rendered bitmap or a paint, plus the size used for layout; only the paint
     * path sets ascent and descent.
     */
    data class TextPaintInfo(
        val bitmap: Bitmap?,
        val paint: Paint?,
        val textNameWidth: Int,
        val textNameHeight: Int,
        val ascent: Int = 0,
        val descent: Int = 0
    )

    override fun copyItem(context: Context): BaseItem {
        return createCopy(context)
    }

    override fun createCopy(context: Context): WatermarkItem {
        return WaterMarkSocialDelegateItem(
            context,
            textItem2.create(context)!!
        ).also {
            // After copyStateTo, only labelText, resourceId and the params are carried over;
            // color, typeface, style listener and bitmaps start from their defaults.
            copyStateTo(context, it)
            it.labelText = labelText
            it.resourceId = resourceId
            // A Gson round trip gives the copy its own LayerParams object; the source's change
            // listener is then set on it again, so both items share that listener.
            val sourceParams = listener
            var param: LayerParams? = null
            if (sourceParams != null) {
                val gson = Gson()
                val jsonText = gson.toJson(sourceParams)
                param = gson.fromJson(jsonText, LayerParams::class.java)
            }
            it.listener = param
            val markerChangeListener = listener?.changeListener
            if (markerChangeListener != null)
                it.listener?.changeListener = markerChangeListener
        }
    }


}
