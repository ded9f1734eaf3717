package com.bravonex.app.release

/**
 * One canvas aspect of the ratio tool: its id, its icon, and its width and height parts (-1 for
 * both when the ratio is not fixed).
 */
data class RatioInfo(val ratio: Int, val iconRes: Int, val width: Float, val height: Float)
