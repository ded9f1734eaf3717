/*
 * Entries of a layout picker: a titled header, or a grid cell pairing grid info with a layout
 * resource. Both carry a layout type and a mutable subtype.
 */
package com.bravonex.app.release.model

import com.bravonex.app.grids.GridItemInfo
import com.bravonex.app.grids.GridShapeType

sealed class PickerItem {
    class TitledPickerItem(
        val title: String,
        val type: LayoutType = LayoutType.PageType,
        var subType: LayoutType = LayoutType.FreeType
    ): PickerItem()
    class GridPickerItem(
        val gridItem: GridItemInfo?,
        val layoutInfo: MaterialLayoutInfo?,
        val type: LayoutType = LayoutType.DefaultType,
        var subType: LayoutType = LayoutType.FreeType)
        : PickerItem() {
        /**
         * Falls back to the custom-shape pack value when gridItem is null.
         */
        val packId: Int
            get() = gridItem?.resourceType ?: GridShapeType.PACK_CUSTOM_SHAPE.value
        //for sorting
        var sortOrder:Int = 0
        var isSelected:Boolean = false
    }
}
