/*
 * Handles a tap on the social tab by switching FragmentWatermark to the Sticker grid. A newly
 * selected view is highlighted, Sticker becomes the current type, the delete-done text is hidden
 * and the Sticker grid fragment is added. The delete button is refreshed on every tap.
 */
package com.bravonex.app.watermark.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bravonex.app.R
import com.bravonex.app.watermark.model2.ItemType as WaterMarkItemType

/**
 * 社交按钮监听器，切换到社交网格。
 */
internal class SocialClickListener(
    private val group: ViewGroup,
    private val watermark: FragmentWatermark
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (FragmentWatermark.getSelectedView(watermark) !== v) {
            FragmentWatermark.highlightSelectedViewFor(watermark, v)
            FragmentWatermark.setItemTypeFor(watermark, WaterMarkItemType.Sticker)
            group.findViewById<TextView>(R.id.wmDeleteDone).visibility = android.view.View.GONE
            // The !! throws if no Sticker grid is registered; the lookup runs only on a new
            // selection.
            val fragment = FragmentWatermark.getFragments(watermark)[WaterMarkItemType.Sticker]!!
            FragmentWatermark.addGridFragmentFor(watermark, fragment)
        }
        // Outside the check, so a repeat tap still refreshes the delete button.
        FragmentWatermark.updateDeleteVisibilityFor(watermark, WaterMarkItemType.Sticker)
    }
}
