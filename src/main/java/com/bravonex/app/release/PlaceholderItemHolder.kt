/*
 * An item holder whose bind ignores all its arguments, so the row keeps whatever its view showed
 * when inflated.
 */
package com.bravonex.app.release

import android.view.View
import com.bumptech.glide.RequestManager

class PlaceholderItemHolder(itemView: View) : AbstractItemHolder(itemView) {
    override fun bind(requestManager: RequestManager, item: AbstractItemHolder.ItemData, selectedClickListener: View.OnClickListener, selectedItemIndex: Int, isUiEnabled: Boolean) {
        // Do nothing
    }
}
