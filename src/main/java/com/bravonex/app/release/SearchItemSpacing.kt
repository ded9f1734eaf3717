/*
 * Item decoration that sets all four offsets to zero, so search list rows get no extra spacing.
 */
package com.bravonex.app.release

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SearchItemSpacing : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, 0)
    }
}
