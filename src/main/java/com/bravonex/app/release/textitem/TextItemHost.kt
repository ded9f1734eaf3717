/*
 * Reads an item's text layer attributes and applies a TextLayerParams back; the isSticker and
 * replace flags default to false.
 */
package com.bravonex.app.release.textitem

import android.content.Context
import com.bravonex.app.release.model2.TextLayerParams

interface TextItemHost {

    fun getTextAttributes(): TextLayerParams

    fun applyTextItemAttrib(context: Context, attr: TextLayerParams, touchable: Boolean, isSticker: Boolean = false, replace: Boolean = false)
}
