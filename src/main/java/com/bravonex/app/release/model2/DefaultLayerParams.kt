package com.bravonex.app.release.model2

/**
 * Adds nothing to LayerParams, so it carries only the base defaults.
 */
class DefaultLayerParams() : LayerParams()
