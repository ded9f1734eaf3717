/*
 * Item decoration that gives every RecyclerView item zero offsets on all four sides, so it adds no
 * spacing around any item.
 */
package com.bravonex.app.release

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * 空的ItemDecoration实现.
 *
 */
class ZeroOffsetItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, 0)
    }

}
