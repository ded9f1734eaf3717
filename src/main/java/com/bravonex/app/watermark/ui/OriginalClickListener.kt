/*
 * Handles a tap on the original tab by switching FragmentWatermark to the Resource grid. Unlike
 * the other tab listeners, every step, including the delete button refresh, sits inside the
 * selection check, so tapping the already selected view does nothing at all.
 */
package com.bravonex.app.watermark.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bravonex.app.R
import com.bravonex.app.watermark.model2.ItemType as WaterMarkItemType

/**
 * 原图按钮监听器，选中原图列表并隐藏删除按钮。
 */
internal class OriginalClickListener(
    private val group: ViewGroup,
    private val watermark: FragmentWatermark
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (FragmentWatermark.getSelectedView(watermark) !== v) {
            FragmentWatermark.highlightSelectedViewFor(watermark, v)
            FragmentWatermark.setItemTypeFor(watermark, WaterMarkItemType.Resource)
            group.findViewById<TextView>(R.id.wmDeleteDone).visibility = android.view.View.GONE
            // The !! throws if no Resource grid is registered; it is only looked up on a new
            // selection.
            val fragment = FragmentWatermark.getFragments(watermark)[WaterMarkItemType.Resource]!!
            FragmentWatermark.addGridFragmentFor(watermark, fragment)
            FragmentWatermark.updateDeleteVisibilityFor(watermark, WaterMarkItemType.Resource)
        }
    }
}
