/*
 * Handles a tap on the name tab by switching FragmentWatermark to the Text grid. A newly selected
 * view is highlighted, Text becomes the current type, the delete-done text is hidden and the Text
 * grid fragment is added. The delete button state is refreshed on every tap, repeats included.
 */
package com.bravonex.app.watermark.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bravonex.app.R
import com.bravonex.app.watermark.model2.ItemType as WaterMarkItemType

/**
 * 名称按钮监听器，切换文字集并刷新删除状态。
 */
internal class NameClickListener(
    private val group: ViewGroup,
    private val watermark: FragmentWatermark
) : View.OnClickListener {
    override fun onClick(v: View) {
        // The !! throws if no Text grid is registered, and the lookup happens even when the view
        // is already selected.
        val fragment = FragmentWatermark.getFragments(watermark)[WaterMarkItemType.Text]!!
        // Identity check: a repeat tap on the selected view skips the switch.
        if (FragmentWatermark.getSelectedView(watermark) !== v) {
            FragmentWatermark.highlightSelectedViewFor(watermark, v)
            FragmentWatermark.setItemTypeFor(watermark, WaterMarkItemType.Text)
            group.findViewById<TextView>(R.id.wmDeleteDone).visibility = android.view.View.GONE
            FragmentWatermark.addGridFragmentFor(watermark, fragment)
        }
        // Outside the check, so repeat taps still refresh the delete button.
        FragmentWatermark.updateDeleteVisibilityFor(watermark, WaterMarkItemType.Text)
    }
}
