/*
 * Mutable record for one text store entry with its TextLayerParams, usable as a BaseTextItem;
 * every field has a default.
 */
package com.bravonex.app.release.model3

import com.bravonex.app.release.model2.TextLayerParams

class TextStoreItem (
    var itemId: Long = 0,
    var text: String = "",
    var thumbnail: String = "",
    var oneLineText: String = "",
    var fontDownloadpath: String = "",
    var attrib: TextLayerParams = TextLayerParams()
): BaseTextItem()
