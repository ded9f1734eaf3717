/*
 * Names the cache file that lists the downloaded layouts.
 */
package com.bravonex.app.resources.layout

object LayoutConstants {
    val downloadedListFileName = "layout_downloaded_list_file"
}
