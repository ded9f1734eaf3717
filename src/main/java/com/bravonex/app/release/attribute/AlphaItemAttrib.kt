package com.bravonex.app.release.attribute

import com.bravonex.app.release.model2.DefaultLayerParams

/** The stored attributes of an image watermark: the plain layer params. */
typealias AlphaItemAttrib = DefaultLayerParams
