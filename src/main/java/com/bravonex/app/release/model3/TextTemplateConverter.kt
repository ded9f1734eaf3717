/*
 * Loads text templates from JSON assets and converts a list of Text into TextTemplateItems whose
 * colors, shadow, rotation, position and scale are rescaled from the source canvas to the preview.
 * toBaseItems passes those items on to createItems to build display items. Every item gets the
 * same font folder under external storage.
 */
package com.bravonex.app.release.model3

import android.content.Context
import android.graphics.Color
import android.os.Environment
import com.google.gson.Gson
import com.bravonex.app.release.BaseItem
import com.bravonex.app.release.filter.interp.ValueInterpolatorHost
import com.bravonex.app.release.text.item.createItems
import com.bravonex.cloudlib.template.TextTemplateItem
import kotlin.math.PI

class TextTemplateConverter {
    companion object {
        private val fontDirectory = "/collagemakerapp/.Fonts"
    }

    fun loadTemplate(context: Context, filename: String): TextTemplate {
        val gson = Gson()
        val input = context.assets.open("text_templates/" + filename)
        // use closes the asset stream even if reading fails, and the whole file is decoded as
        // UTF-8 before Gson parses it.
        val jsonContent = input.use { it.readBytes().toString(Charsets.UTF_8) }
        return gson.fromJson(jsonContent, TextTemplate::class.java)
    }

    fun toCloudTemplates(textList: ArrayList<Text>, size: Pair<Float?, Float?>?, previewSize: Pair<Float?, Float?>?): ArrayList<TextTemplateItem> {
        val textSizeRatio = 0.6f
        // Both pairs and all four values must be non-null, or a NullPointerException is thrown
        // before any item is built.
        val previewWidth = previewSize!!.first!!
        val previewHeight = previewSize.second!!
        val textWidth = size!!.first!!
        val textHeight = size.second!!

        val rw = previewWidth / textWidth
        val invScale = textHeight / textWidth

        var items: ArrayList<TextTemplateItem> = ArrayList()

        textList.forEach({
            val tt = TextTemplateItem()
            tt.fontPath = (Environment.getExternalStorageDirectory().absolutePath ?: "/mnt/sdcard") + fontDirectory
                tt.text = it.contentString
                tt.fontIndex = -1
                tt.fontName = it.fontName

                val hexColor = it.color ?: Color.WHITE
                // Alpha is handled apart from the color: textColor is forced opaque, and a source
                // alpha of 0 is read as 255.
                val color = Color.argb(255, Color.red(hexColor), Color.green(hexColor), Color.blue(hexColor))
                tt.textColor = color
                tt.textAlpha = if (Color.alpha(hexColor) == 0) 255 else Color.alpha(hexColor)
                tt.borderColor = it.borderColor
                // The scale > 0 check keeps this division from running with a zero scale;
                // otherwise borderWidth keeps the item's default.
                if (it.scale > 0f) tt.borderWidth = ValueInterpolatorHost.interpolate(0f, 1f, it.borderWidth / it.scale / 10f, 0f, 5f).toFloat()
                tt.fontSize = it.fontSize
                // Radians to degrees, e.g. PI/2 gives 90.
                tt.rotation = (it.angle * 180f / PI).toFloat()
                // Shifts alignment to the 1-3 codes that createTextItem maps to Layout.Alignment.
                tt.alignment = it.alignment + 1
                tt.centerX = (it.centerPoint?.first ?: 0f) * 100f
                tt.centerY = (it.centerPoint?.second ?: 0f) * 100f
                // Only y is rescaled: a 1000x2000 canvas and a 1080x1920 preview give rw 1.08, so
                // a centerY of 50 becomes 50*2000*1.08/1920*0.6 = 33.75, and both axes are then
                // clamped to [-150, 150].
                tt.centerY = tt.centerY * textHeight * rw / previewHeight * textSizeRatio
                tt.centerX = Math.max(-150f, Math.min(tt.centerX, 150f))
                tt.centerY = Math.max(-150f, Math.min(tt.centerY, 150f))
                // invScale*textWidth/textHeight cancels to 1, so a scale of 0.5 becomes 30, while
                // originalScale keeps 50.
                tt.scale = it.scale * 100f * invScale * textWidth / textHeight * textSizeRatio
                tt.originalScale = it.scale * 100f
                tt.backgroundColor = it.textBackgroundColor ?: 0
                if (Color.alpha(tt.backgroundColor) != 255) tt.backgroundColor = 2
                tt.shadowEnabled = it.hasShadow()
                tt.shadowRadius = if (it.shadowBlur > 0) 3.5f else 0.1f
                tt.shadowDx = ValueInterpolatorHost.interpolate(-5, 5, it.shadowSize.first, -10f, 10f).toFloat()
                tt.shadowDy = ValueInterpolatorHost.interpolate(-5, 5, it.shadowSize.second, -10f, 10f).toFloat()
                tt.shadowColor = it.shadowColor
                // Zero offsets on both axes turn the shadow off and clear its color and radius,
                // whatever hasShadow returned.
                if (tt.shadowDx == 0f && tt.shadowDy == 0f) {
                    tt.shadowEnabled = false
                    tt.shadowColor = 0
                    tt.shadowRadius = 0f
                }
                tt.textSelections = it.textSelections
                tt.viewIndex = it.viewIndex
                tt.canvasWidth = size?.first ?: 0f
                tt.canvasHeight = size?.second ?: 0f
                tt.groupAlignment = it.groupAlignment ?: -1
                tt.curveArcPermille = it.curveArcPermille

                items.add(tt)
            })
        return items
    }

    fun toBaseItems(textItems: List<TextTemplateItem>, context: Context, width: Int, height: Int) : ArrayList<BaseItem> {
        return createItems(textItems, context, width, height)
    }
}
