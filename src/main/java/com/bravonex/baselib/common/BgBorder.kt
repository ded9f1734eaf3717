/*
 * Pairs a border's itemId with its top, middle and bottom drawable ids.
 */
package com.bravonex.baselib.common

data class BgBorder(val itemId: Int, val top: Int, val middle: Int, val bottom: Int)
