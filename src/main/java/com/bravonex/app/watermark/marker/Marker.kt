package com.bravonex.app.watermark.marker

/**
 * ### Our marker interface that marks our classes.
 */
interface Marker {
    fun setWaterMarkItemSaverClient(itemId: Int, type: Int, attrib: com.bravonex.app.release.attribute.TextItemAttrib)
    fun setWaterMarkItemAlphaSaverClient(itemId: Int, type: Int, attrib: com.bravonex.app.release.attribute.AlphaItemAttrib)
}
