/*
 * Defines the closed set of layout events: loading a local layout by id, loading a custom layout
 * from material info, and a layout package change whose name may be null.
 */
package com.bravonex.app.release.viewmodel.event

import com.bravonex.app.release.model.MaterialLayoutInfo

sealed class LayoutEvent {

    data class LoadLocalLayout(val layoutId: String, val isCustomGridLayout: Boolean, val imageSize: Int, val restore: Boolean) : LayoutEvent()

    data class LoadCustomLayout(val materialInfo: MaterialLayoutInfo, val imageSize: Int, val restore: Boolean) : LayoutEvent()

    data class LayoutPackageChanged(val pkg: String?) : LayoutEvent()
}
