/*
 * Builds positioned TextItems from TextTemplateItems. For each template, createTextItem sets
 * style, font and size and places the item at its centre, then returns the item with its left and
 * right edges. createItems then applies group alignment against the edges stored from the
 * viewIndex 0 item, shifts every item down, and inserts it by viewIndex.
 */
package com.bravonex.app.release.text.item

import android.content.Context
import android.graphics.Typeface
import android.text.Layout
import android.text.TextUtils
import com.bravonex.app.release.BaseItem
import com.bravonex.app.release.TextItem
import com.bravonex.app.release.TextTypefaceUtils
import com.bravonex.baselib.config.CrashReporter
import com.bravonex.cloudlib.template.TextTemplateItem
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Builds items in viewIndex order. Group-aligned items are placed against the edges of the item
 * with viewIndex 0. That item needs to come first in the list, or firstLeftX and firstRightX are still 0 when later
 * items use them.
 */
fun createItems(textItems: List<TextTemplateItem>?, context: Context, screenWidth: Int, screenHeight: Int): ArrayList<BaseItem> {
    var items = ArrayList<BaseItem>()
    var firstLeftX = 0f
    var firstRightX = 0f
    if (textItems == null) {
        return items
    }
    val typefaceUtils = TextTypefaceUtils.getInstance(context)
    val fonts = typefaceUtils.getTypefaces()
    // Template font indexes are relative: index i maps to key startIndex + i in fonts, and length
    // bounds the range accepted in createTextItem.
    val startIndex = fonts.size
    val length = typefaceUtils.fontList.size

    for (tt in textItems) {
        val text = tt.text ?: continue

        // Group-aligned items start with centerX 0, so their horizontal position comes only from
        // the edge alignment below.
        when (tt.groupAlignment) {
            0 -> tt.centerX = 0f
            2 -> tt.centerX = 0f
        }

        var (textItem, leftX, rightX) = createTextItem(tt, context, text, screenWidth, screenHeight, fonts, startIndex, length, false)

        if (tt.viewIndex == 0) {
            firstRightX = textItem.getItemWidth().toFloat()
            firstLeftX = leftX
            firstRightX = rightX
        }

        // Group alignment 0 lines items up at the first item's left edge, 2 at its right edge
        when (tt.groupAlignment) {
            0 -> {
                // Moves the left edge to x 0 and then onto the first item's left edge; every case
                // also shifts down by 20% of the screen height, e.g. 200 px on a 1000 px screen.
                textItem.translate(-textItem.getLeftX(), 0f)
                textItem.translate(firstLeftX, screenHeight * 0.2f)
            }
            2 -> {
                // Subtracting left plus width puts the right edge at 0 before it moves onto
                // firstRightX.
                textItem.translate(-(textItem.getLeftX() + textItem.getItemWidth()), 0f)
                textItem.translate(firstRightX, screenHeight * 0.2f)
            }
            else -> textItem.translate(0f, screenHeight * 0.2f)
        }

        // A viewIndex below the current size inserts there and shifts later items; otherwise the
        // item is appended. With two items, viewIndex 1 goes to slot 1 and viewIndex 5 goes to
        // slot 2.
        if (tt.viewIndex < items.size) {
            items.add(tt.viewIndex, textItem)
        } else {
            items.add(textItem)
        }
    }
    return items
}

// Returns the item together with its left and right x coordinates
private fun createTextItem(tt: TextTemplateItem, context: Context, text: String, screenWidth: Int, screenHeight: Int, fonts: ConcurrentHashMap<Int, Typeface>, startIndex: Int, length: Int, isAllowWatermark: Boolean) : Triple<TextItem, Float, Float> {
    val textItem = TextItem(context, text, isAllowWatermark)
    textItem.setTextSelections(tt.textSelections)
    textItem.setScreenWidth(screenWidth)
    textItem.setScreenHeight(screenHeight)
    textItem.setEditable(true)
    textItem.textColor = tt.textColor
    textItem.borderColor = tt.borderColor
    textItem.letterSpacing = tt.letterSpacing
    textItem.lineSpacing = tt.lineSpacing


    // Only a backgroundColor of exactly 1 keeps mode 3 with 1 for both backgrounds; any other
    // value becomes the line background, with mode 2 and a layout background of 1.
    textItem.backgroundMode = 3
    textItem.layoutBackgroundColor = tt.backgroundColor
    if (tt.backgroundColor != 1) {
        textItem.lineBackgroundColor = tt.backgroundColor
        textItem.layoutBackgroundColor = 1
        textItem.backgroundMode = 2
    } else {
        textItem.lineBackgroundColor = 1
    }

    textItem.shadowEnabled = tt.shadowEnabled
    if (textItem.shadowEnabled) {
        textItem.shadowRadius = tt.shadowRadius
        textItem.shadowDx = tt.shadowDx
        textItem.shadowDy = tt.shadowDy
        textItem.shadowColor = tt.shadowColor
    } else {
        // A disabled shadow gets radius 0 but keeps the template's offsets and color.
        textItem.shadowRadius = 0f
        textItem.shadowDx = tt.shadowDx
        textItem.shadowDy = tt.shadowDy
        textItem.shadowColor = tt.shadowColor
    }

    // Other codes leave the TextItem's own alignment.
    if (tt.alignment == 1) {
        textItem.alignment = Layout.Alignment.ALIGN_NORMAL
    } else if (tt.alignment == 2) {
        textItem.alignment = Layout.Alignment.ALIGN_CENTER
    } else if (tt.alignment == 3) {
        textItem.alignment = Layout.Alignment.ALIGN_OPPOSITE
    }

    textItem.textStyle = tt.textStyle
    textItem.setTextAlpha(tt.textAlpha)
    if (tt.fontIndex >= 0 && tt.fontIndex <= length - 1) {
        textItem.typeface = fonts[tt.fontIndex + startIndex]
        textItem.fontIndex = startIndex + tt.fontIndex
    }

    textItem.fontName = tt.fontName
    textItem.fontPath = tt.fontPath ?: ""
    if (!TextUtils.isEmpty(textItem.fontName) && !TextUtils.isEmpty(textItem.fontPath)) {
        // The .otf file is tried only when the .ttf file is missing.
        var file = File(textItem.fontPath + "/" + textItem.fontName + ".ttf")
        if (!file.exists()) {
            file = File(textItem.fontPath + "/" + textItem.fontName + ".otf")
        }

        if (file.exists()) {
            var typeface: Typeface? = null

            try {
                typeface = Typeface.createFromFile(file)
            } catch (e: Exception) {
                CrashReporter.reportException(e)
            }

            if (typeface != null) {
                textItem.typeface = typeface
                // A loaded file font sets fontIndex to 0 on both the item and the template passed
                // in.
                tt.fontIndex = 0
                textItem.fontIndex = tt.fontIndex
            }
        }
    }

    // Angle and scale are reset before layout, so the width and height used for x and y below are
    // read before setRotation and applyScale run.
    textItem.setAngle(0f, false)
    textItem.setScale(1f, false)
    textItem.fontSize = tt.fontSize
    textItem.borderWidth = tt.borderWidth // after the size, which would rescale it
    textItem.setViewSize(screenWidth, screenHeight)
    textItem.updateLayout()
    textItem.updateBounds()

    textItem.setCurveArc(tt.curveArcPermille)

    // centerX and centerY are percentages of the screen turned into a top-left corner: width 1080,
    // centerX 50 and item width 200 give 540 - 100 = 440.
    var x = (screenWidth * tt.centerX / 100f) - textItem.getItemWidth() / 2f
    var y = screenHeight * tt.centerY / 100f - textItem.getItemHeight() / 2f

    when (tt.groupAlignment) {
        0, 2 -> x = 0f
    }
    textItem.setOffset(0f, 0f)

    textItem.setRotation(tt.rotation)
    // A scale of 60 applies 0.6; negative values skip scaling.
    if (tt.scale >= 0) {
        textItem.applyScale(tt.scale.toFloat() / 100f)
    }

    if (tt.absolutePosition) {
        textItem.moveTo(x, y)
    } else {
        textItem.translate(x, y)
    }

    return Triple(textItem, textItem.getLeftX(), textItem.getLeftX() + textItem.getItemWidth())
}
