/*
 * Handles a tap on the logo tab of FragmentWatermark by switching the panel to the Image grid. A
 * newly selected view is highlighted, Image becomes the current type, the delete-done text is
 * hidden and the Image grid fragment is added. The delete button state is refreshed on every tap,
 * repeats included.
 */
package com.bravonex.app.watermark.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bravonex.app.R
import com.bravonex.app.watermark.model2.ItemType as WaterMarkItemType

/**
 * Logo 图标监听器，切换到图片网格并更新删除按钮。
 */
internal class LogoClickListener(
    private val group: ViewGroup,
    private val watermark: FragmentWatermark
) : View.OnClickListener {
    override fun onClick(v: View) {
        // The !! throws if no Image grid is registered, and this lookup runs before the check, so
        // it must exist even for repeat taps.
        val fragment = FragmentWatermark.getFragments(watermark)[WaterMarkItemType.Image]!!
        // Identity check: tapping the already selected view skips re-highlighting and re-adding
        // the grid.
        if (FragmentWatermark.getSelectedView(watermark) !== v) {
            FragmentWatermark.highlightSelectedViewFor(watermark, v)
            FragmentWatermark.setItemTypeFor(watermark, WaterMarkItemType.Image)
            group.findViewById<TextView>(R.id.wmDeleteDone).visibility = android.view.View.GONE
            FragmentWatermark.addGridFragmentFor(watermark, fragment)
        }
        // Runs outside the check so a repeat tap still refreshes the delete button.
        FragmentWatermark.updateDeleteVisibilityFor(watermark, WaterMarkItemType.Image)
    }
}
