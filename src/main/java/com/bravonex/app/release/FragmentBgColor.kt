/*
 * Builds a horizontally scrolling strip of oval colour swatches, two per column, from the saved
 * colours followed by the BgColorRegistry defaults. Tapping a swatch scrolls the strip so its
 * column is not clipped at an edge, moves the selection marker, and applies the colour. The colour
 * goes either to the selected TextItem when mode is 1 or to the background through the activity's
 * bgController. The host must be an EditorActivity because onAttach casts it, and mode is read at
 * tap time, so setMode takes effect for any later tap.
 */
package com.bravonex.app.release

import android.app.Activity
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.RelativeLayout
import com.bravonex.app.R
import com.bravonex.app.release.bgcolor.BgColorHelper
import com.bravonex.baselib.common.BgColorRegistry
import com.bravonex.baselib.common.CommonBaseFragment

class FragmentBgColor : CommonBaseFragment() {
    /**
     * Set by an unchecked cast in onAttach, so any other host type throws there, and
     * applyColorSelection expects this to be non-null.
     */
    private var activity: EditorActivity? = null

    /**
     * View id of the swatch showing the marker, which is the list index plus 10000. It stays null
     * until the first accepted tap.
     */
    private var selectedId: Int? = null

    /**
     * A value of 1 sends colours to the selected text item, and any other value sends them to the
     * background.
     */
    private var mode = 0

    private var colorScrollView: HorizontalScrollView? = null
    private var itemWidth = 0
    private var screenWidth = 0
    private var clickEnabled = true
    private var animateEnabled = true

    fun setMode(mode: Int) {
        this.mode = mode
    }

    override fun onAttach(activity: Activity) {
        this.activity = activity as EditorActivity
        super.onAttach(activity)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.photo_roloc_gb_tnemgarf, null)
        view.setOnClickListener(BgColorNoOpClickListener)
        colorScrollView = view.findViewById<View>(R.id.cb_right_panel) as HorizontalScrollView
        val parentlinearLayout = view.findViewById<View>(R.id.colorthumb_panel) as ViewGroup
        // Width of one column in pixels. Half of it is the edge margin used when deciding whether
        // to scroll.
        itemWidth = resources.getDimension(R.dimen.photo_meti_gb_lianbmuht_dirg).toInt()
        screenWidth = resources.displayMetrics.widthPixels
        val selectedColors = BgColorHelper.loadSelectedColors()
        val defaultColors = BgColorRegistry.COLORS
        // Defaults are appended after the saved colours, so saved colours get the lowest indices
        // and duplicates are kept.
        selectedColors.colorList.addAll(defaultColors.toList())
        val list = selectedColors.colorList
        val size = list.size
        // The column count is the size divided by two, rounded up. For example, 7 colours give a
        // limit of 4: tops take indices 0–3, bottoms take 4–6, and column 3 has no bottom. An
        // empty list builds no columns.
        val limit = (size + 1) / 2
        for (i in 0..<limit) {
            val topIndex = i
            val topColor = list.get(topIndex)!!
            // Index 5 becomes id 10005, which is the value applyColorSelection later looks up in
            // the panel.
            val topId = i + 10000
            val itemView = inflater.inflate(R.layout.photo_meti_rolocgb_lianbmuht, null)
            val top = itemView.findViewById<RelativeLayout?>(R.id.bgColorTop)!!
            val topThumb = top.findViewById<ImageView>(R.id.bgthumb)!!
            val topShape = ShapeDrawable(OvalShape())
            topShape.paint.setColor(topColor)
            topThumb.setBackgroundDrawable(topShape)
            top.setId(topId)
            top.setTag(topIndex)
            // The same swatch arrives both as item and as selectedView, so the marker and the
            // stored id refer to the same view.
            top.setOnClickListener { item ->
                applyColorSelection(top, item, parentlinearLayout, itemView, topColor)
            }
            // When the bottom index is past the end, the bottom view keeps its layout defaults
            // with no colour, id or listener.
            if (i + limit < size) {
                val bottomIndex = i + limit
                val bottomColor = list.get(bottomIndex)!!
                val bottomId = i + limit + 10000
                val bottom = itemView.findViewById<RelativeLayout>(R.id.bgColorBottom)
                val bottomThumb = bottom.findViewById<ImageView>(R.id.bgthumb)
                val bottomShape = ShapeDrawable(OvalShape())
                bottomShape.paint.setColor(bottomColor)
                bottomThumb.setBackgroundDrawable(bottomShape)
                bottom.setId(bottomId)
                bottom.setTag(bottomIndex)
                bottom.setOnClickListener { item ->
                    applyColorSelection(bottom, item, parentlinearLayout, itemView, bottomColor)
                }
            }
            parentlinearLayout.addView(itemView)
        }
        return view
    }

    private fun applyColorSelection(
        item: View,
        selectedView: View,
        panelView: ViewGroup,
        row: View,
        color: Int,
    ) {
        val activity = activity!!
        // While the activity is locked, a tap changes nothing: there is no scroll, no marker move
        // and no colour.
        if (activity.isLocked) {
            return
        }
        val scroll = colorScrollView
        if (scroll != null) {
            val viewStartX = row.left
            // This is the space between the column's right edge and the right side of the strip,
            // measured with screenWidth. For example, with screenWidth 1080, scroll.left 0,
            // scrollX 0, row.right 1100 and itemWidth 120, the space is -20, which is below 60, so
            // the strip scrolls right by 80.
            var screenStartX = screenWidth - scroll.left

            val scrollScreenStartX = scroll.getScrollX()

            val gridChildScreenStartX = row.right
            screenStartX -= (gridChildScreenStartX - scrollScreenStartX)

            if (screenStartX < (itemWidth shr 1)) {
                scroll.smoothScrollBy((itemWidth shr 1) - screenStartX, 0)
            } else {
                // This is the column's left edge relative to the visible start. It is negative
                // when the column is partly hidden, which gives a leftward scroll that leaves half
                // an item of margin.
                screenStartX = viewStartX - scroll.getScrollX()
                if (screenStartX < (itemWidth shr 1)) {
                    scroll.smoothScrollBy(screenStartX - (itemWidth shr 1), 0)
                }
            }
        }
        // The previous marker is found by id inside the panel and hidden. Re-tapping the same
        // swatch hides it and then shows it again.
        if (selectedId != null) {
            panelView.findViewById<View>(selectedId!!).findViewById<View>(R.id.gridselected)
                .visibility = View.GONE
        }
        item.findViewById<View>(R.id.gridselected).visibility = View.VISIBLE
        selectedId = selectedView.id
        if (mode == 1) {
            // If the selection is missing or is not a TextItem, no colour is applied, but the
            // marker has already moved.
            val item = activity.photoView!!.selectedItem
            if (item is TextItem) {
                item.setColor(color)
                activity.photoView!!.invalidate()
            }
        } else {
            activity.bgController.applyBgColor(color)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        const val TAG = "FragmentBgColor"
    }

    private object BgColorNoOpClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            // Do nothing - just consume the event
        }
    }
}
