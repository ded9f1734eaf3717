/*
 * Names the cache file that lists the downloaded fonts.
 */
package com.bravonex.app.resources.font

object FontConstants {
    val downloadedListFileName = "font_downloaded_list_file"
}
