/*
 * Supplies collage item renderers and receives the selected index, which may be null.
 */
package com.bravonex.app.release

interface ItemSource {
    fun getItems(): List<CollageItemRenderer>
    fun onItemSelected(selectedItemIndex: Int?)
}
