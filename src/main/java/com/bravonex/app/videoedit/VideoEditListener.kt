/*
 * Callback contract for edit items being added, changed at an index or removed; items may be null.
 */
package com.bravonex.app.videoedit

import com.bravonex.app.release.BaseItem

interface VideoEditListener {
    fun onItemRemoved(item: BaseItem?)
    fun onItemChanged(index: Int, item: BaseItem?)
    fun onItemAdded(item: BaseItem?)
}
