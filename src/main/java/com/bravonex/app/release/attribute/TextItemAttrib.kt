package com.bravonex.app.release.attribute

import com.bravonex.app.release.model2.TextLayerParams

/** The stored attributes of a text item or text watermark. */
typealias TextItemAttrib = TextLayerParams
