/*
 * Holds one background entry: package and item ids, thumbnail and pattern drawables, and an
 * optional mutable border.
 */
package com.bravonex.baselib.common

data class LocalBgItem(val packageId: Int, val itemId: Int,
                       val thumbId: Int, val patternResId: Int,
                       var border: BgBorder? = null)
