/*
 * Picks one image by index and returns it in a one-element array, falling back to the first image
 * when the index is out of range; an empty input gives an empty array.
 */
package com.bravonex.app.usage

import com.bravonex.app.release.ImageParams

object ImageSelector {
    @JvmStatic
    fun selectImage(index: Int, myImages: Array<ImageParams>): Array<ImageParams> {
        val selected = mutableListOf<ImageParams>()
        val finalIndex = if (index >= 0 && index < myImages.size) index else 0
        if (finalIndex < myImages.size) {
            selected.add(myImages[finalIndex])
        }
        return selected.toTypedArray()
    }
}
