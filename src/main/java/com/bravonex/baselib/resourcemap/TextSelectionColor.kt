/*
 * Pairs a color with an Int pair range and a mutable validData flag.
 */
package com.bravonex.baselib.resourcemap

data class TextSelectionColor(val color: Int, val range: Pair<Int, Int>, var validData: Boolean)
