/*
 * Layout categories as singleton objects, each carrying a fixed integer value.
 */
package com.bravonex.app.release.model

sealed class LayoutType(val value:Int) {
    object DefaultType : LayoutType(0)
    object PageType : LayoutType(1)
    object PremiumType: LayoutType(10)

    object FreeType : LayoutType(11)
}
