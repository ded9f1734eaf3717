package com.bravonex.app.release

import android.view.View
import com.bravonex.app.resources.background.BeiJingResourcesInfo

/**
 * The entries of the background list (FragmentBgList): type 0 no background, 1 gallery image,
 * 2 loading, 3 colour folder, 4 a background pack (info), 5 the store.
 */
class BgListItems {

    class BgListItem {
        var type = 0
        var info: BeiJingResourcesInfo? = null
    }

    interface OnBgItemClickListener {
        /** item is null for a click outside the list's entries. */
        fun onItemClick(view: View, item: BgListItem?)
    }
}
