/*
 * Draws a one-line preview of a saved text style inside a FrameLayout row. bindItem takes a
 * TextStoreItem and, on first use, ellipsizes its text by binary search so it fits itemWidth,
 * caching the result in oneLineText. It then applies the item's attributes and downloaded typeface
 * to a reused TextItem, and onDraw paints it vertically centred in a 60dp band. itemWidth is
 * computed in the constructors, before any TextItem is built, and bindItem also fetches a saver
 * callback for the item's id.
 */
package com.bravonex.app.release.text

import android.content.Context
import android.graphics.Canvas
import android.graphics.Typeface
import android.text.StaticLayout
import android.util.AttributeSet
import android.widget.FrameLayout
import com.bravonex.app.common.util.DisplayUtils as ScreenUtils
import com.bravonex.app.release.TextItem
import com.bravonex.app.release.TextTypefaceUtils
import com.bravonex.app.release.model2.LayerParams
import com.bravonex.app.release.model3.TextStoreItem
import com.bravonex.baselib.dpToPx
import com.bravonex.baselib.isNull
import java.io.File

class TextItemView : FrameLayout {

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    this.initItemWidth(context)
  }
  constructor(
    context: Context, attrs: AttributeSet,
    defStyleAttr: Int
  ) : super(context, attrs, defStyleAttr) {
    this.initItemWidth(context)
  }

  /**
   * Set in both constructors to screen width minus 50dp; for example, a 1080px screen at density 3
   * gives 1080 - 150 = 930px.
   */
  var itemWidth = 0
  /**
   * Height given to every TextItem; onDraw centres this inside a 60dp row.
   */
  var itemHeight = 55.dpToPx()
  /**
   * Fetched from TextTemplateViewModel for the bound item's itemId in bindItem.
   */
  var saverClient: ((LayerParams) -> Unit)? = null

  private fun initItemWidth(context: Context){
    val screenWidth = ScreenUtils.getScreenWidth(context)
    itemWidth = screenWidth - 50.dpToPx()
  }

  var textItem : TextItem? = null

  var textItemAttrib: TextStoreItem? = null

  /** Loads the downloaded font of the item, if it has a font path **/
  private fun loadTypeface(storeItem: TextStoreItem?) : Typeface?{

    val fontPath : String? = storeItem?.fontDownloadpath
    if(fontPath!!.length > 0){
      val typefaceUtils = TextTypefaceUtils.getInstance(context)
      return typefaceUtils.getTypeface(File(fontPath))
    }
    return null
  }

  /**
   * Returns the newline-free text unchanged when it lays out on one line; otherwise finds the
   * longest prefix that, followed by "...", has mTextWidth no wider than itemWidth. Each probe
   * rebuilds a TextItem with the same typeface, zero rotation and unit scale as the final preview,
   * so the measurements match what is drawn.
   */
  private fun ellipsizeText(storeItem : TextStoreItem) : String {

    val fullText : String = storeItem.text.replace("\n", "")
    var textStr : String = fullText

    var textItem: TextItem? = createTextItem(textStr, storeItem, false)
    var target: Typeface? = loadTypeface(storeItem)
    if (target != null) {
      textItem!!.setTypeface(target, storeItem.attrib.typefaceStyle)
    }
    textItem!!.setRotateDegree(0f, false)
    textItem.setScaleFactor(1f, false)
    textItem.setLayoutWidth(itemWidth, true)
    textItem.createTextLayout()

    // A layout that is not a StaticLayout, or that has at most one line, counts as fitting.
    if(textItem!!.mTextLayout !is StaticLayout || (textItem!!.mTextLayout as StaticLayout).getLineCount() <= 1)
      return textStr

    // binary search for the longest prefix that, followed by "...", still fits into itemWidth
    var fitEnd = 0
    // fitEnd is a prefix end known to fit and overflowEnd one known to overflow; the loop stops when they are
    // adjacent.
    var overflowEnd = textStr.length-1
    while(fitEnd < overflowEnd - 1) {
      // For a 20-character text, fitEnd starts at 0 and overflowEnd at 19; the first probe n = 9
      // tests characters 0..9 plus "...". A fit moves fitEnd to 9, and an overflow moves
      // overflowEnd to 9.
      val n = (fitEnd + overflowEnd) /2
      val testingStr = fullText.slice(IntRange(0, n)) + "..."
      textItem = createTextItem(testingStr, storeItem, false)
      target = loadTypeface(storeItem)
      if (target != null) {
        textItem!!.setTypeface(target, storeItem.attrib.typefaceStyle)
      }
      textItem!!.setRotateDegree(0f, false)
      textItem.setScaleFactor(1f, false)
      textItem.updateTextSize()
      textItem.createTextLayout()
      // A non-StaticLayout result ends the search and keeps the last string that fit.
      if(textItem!!.mTextLayout is StaticLayout) {
        if(textItem!!.mTextWidth > itemWidth){
          overflowEnd = n
          continue
        }
        fitEnd = n
        textStr = testingStr
      } else
        break
    }
    return textStr
  }


  /**
   * The ellipsized string is stored in storeItem.oneLineText, so later binds of the same item skip
   * the measuring. The TextItem is built on the first bind only and reused afterwards, being reset
   * each time by applyTextAttrib, setText and the typeface.
   */
  fun bindItem(storeItem: TextStoreItem?) {

    textItemAttrib = storeItem
    var text = storeItem?.oneLineText
    if(text == null || text.length == 0) {
      text = ellipsizeText(storeItem!!);
      storeItem.oneLineText = text
    }
    else {
      text = storeItem?.oneLineText!!
    }

    if(textItem.isNull())
      textItem = createTextItem(text!!, storeItem!!, true)

    if (storeItem != null) {
      val inst = TextTemplateViewModel
      saverClient = inst?.getWaterMarkItemSaverClient(storeItem.itemId)
      textItem?.applyTextAttrib(context, storeItem.attrib, false, false,true)
      textItem?.setLayoutWidth(0, false) // the preview does not wrap at the saved text's wrap width
      textItem?.setText(text)
      textItem?.let { textItem ->
        val target: Typeface? = loadTypeface(storeItem)

        if(target != null)
          textItem.setTypeface(target, storeItem.attrib.typefaceStyle)
        textItem.setRotateDegree(0f, false)
        textItem.setScaleFactor(1f, false)
        // Origin position, zero rotation and unit scale keep the preview unrotated at the
        // top-left, leaving onDraw's translate as the only offset.
        textItem.setPosition(0f, 0f)
        textItem.updateTextSize()
        textItem.createTextLayout()
      }
    }
    textItem?.let { textItem ->
      textItem.refresh()
    }

  }

  /**
   * With needBindSize false, buildTextItem skips computing text size and layout, so the caller
   * must run createTextLayout itself, as ellipsizeText does.
   */
  private fun createTextItem(text: String?, storeItem: TextStoreItem, needBindSize : Boolean = true) : TextItem{
    val singleLineText = text!!.replace("\n", "")
    val textItem = buildTextItem(context, singleLineText, itemWidth, itemHeight, needBindSize)
    textItem.let { textItem ->
      textItem.applyTextAttrib(context, storeItem.attrib, false, false,true)
      textItem.setLayoutWidth(0, false)
      textItem.setText(singleLineText)
      textItem.refresh()
    }
    return textItem
  }

  private fun buildTextItem(context: Context, text: String?, width: Int, height: Int, needBindSize: Boolean): TextItem {
    val textItem = TextItem(context, text!!);

    textItem.setPosX(0.toFloat())
    textItem.setPosY(0.toFloat())
    textItem.setViewSize(width, height)

    if(needBindSize) {
      textItem.updateTextSize()
      textItem.createTextLayout()

    }

    // Snapshot taken right after construction, before any later attribute changes, and stored as
    // the initial state.
    textItem.mInitialState = textItem.saveState();

    return textItem
  }


  override fun onFinishInflate() {
    super.onFinishInflate()
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
  }


  override fun onDraw(canvas: Canvas?) {
    super.onDraw(canvas);

    // Shifts down by half the gap between 60dp and itemHeight: with 55dp that is 2.5dp, which
    // centres the text vertically.
    canvas?.translate(0f, (60.dpToPx() - itemHeight) / 2f);
    textItem?.draw(canvas);
  }


}
