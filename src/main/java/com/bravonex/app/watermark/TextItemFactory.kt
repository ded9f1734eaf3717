/*
 * Builds configured TextItem instances for the watermark editor. One path takes caller-given text
 * and size. The other sizes the item from the host's photo view, starts with empty text, and
 * returns null without a context or host. Both run the same order: size, optional typeface, text,
 * position, color, layout, then a snapshot into savedState.
 */
package com.bravonex.app.watermark

import android.content.Context
import android.graphics.Color
import com.bravonex.app.release.EditorHost
import com.bravonex.app.release.TextItem
import com.bravonex.app.release.TextTypefaceUtils
import com.bravonex.app.release.text.TextModes

/** Removes line breaks and tabs from [input]. */
fun stripLineBreaks(input: String): String =
    input.replace("\n", "").replace("\r", "").replace("\t", "")

/**
 * 生成文本item 方法；
 */
fun createTextItem(context: Context, text: String, width : Int, height : Int): TextItem {
  // 生成文本itemView
  val textItem = TextItem(context, false)
  // item默认使用的模式
  textItem.setMode(TextModes.getModeTwo())

  // The caller decides the bounds here, unlike createTextItemFromView, which reads the photo
  // view's layout params.
  textItem.setViewWidth(width)
  textItem.setViewHeight(height)
  // Pacifico is applied only if the item asks for a default typeface and the lookup returns a
  // nonzero id; 0 leaves the typeface unchanged.
  if (textItem.shouldApplyDefaultTypeface()) {
    val textTypefaceUtils = TextTypefaceUtils.getInstance(textItem.getContext())
    val typeId = textTypefaceUtils.getTypefaceId("Pacifico")
    if (typeId != 0) {
      textItem.setTypefaceId(typeId)
    }
  }
  // 给itemView设置文本
  textItem.setText(text)
  // 初始化位置
  textItem.initPosition(textItem.getDefaultX(), textItem.getDefaultY())
  // Text is fixed to white here, whereas createTextItemFromView calls initTextColor.
  textItem.setTextColor(Color.WHITE, false)
  textItem.updateLayout()
  // The snapshot is taken last so it records the fully configured item; taking it earlier would
  // miss later settings.
  textItem.savedState = textItem.getState()

  return textItem
}

/** Creates a text item. Updates the contained item view and placement. */
fun createTextItemFromView(context: Context?, editorHost: EditorHost?): TextItem? {
  // If either argument is null, no item is created and null is returned.
  if (context != null && editorHost != null) {
    val textItem = TextItem(context)
    textItem.setViewWidth(editorHost.itemHost.photoView.layoutParams.width)
    textItem.setViewHeight(editorHost.itemHost.photoView.layoutParams.height)
    if (textItem.shouldApplyDefaultTypeface()) {
      val textTypefaceUtils = TextTypefaceUtils.getInstance(context)
      val typeId = textTypefaceUtils.getTypefaceId("Pacifico")
      if (typeId != 0) {
        textItem.setTypefaceId(typeId)
      }
    }
    // Starts empty, unlike createTextItem, which receives its text.
    textItem.setText("")
    textItem.initPosition(textItem.getDefaultX(), textItem.getDefaultY())
    textItem.initTextColor()
    textItem.updateLayout()
    textItem.savedState = textItem.getState()

    return textItem
  }
  return null
}
