/*
 * Holds the background color list that BgColorHelper stores as JSON.
 */
package com.bravonex.app.release.bgcolor

data class BgSelectedColor(val colorList: ArrayList<Int>)
