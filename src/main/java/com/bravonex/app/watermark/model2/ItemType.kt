package com.bravonex.app.watermark.model2

/**
 * ### Enumeration representing our actives list of watermarch items.
 */
sealed class ItemType(val value: Int) {
    /**
     * These values are what WatermarkItem2 stores and compares in getType. Changing one changes
     * how stored items map back.
     */
    object Resource : ItemType(0) {}
    object Image : ItemType(1) {}
    object Text : ItemType(2) {}
    object Sticker : ItemType(3) {}
    object Frame : ItemType(4) {}
    object Shape2 : ItemType(5) {}
    object Effect : ItemType(6) {}
}
