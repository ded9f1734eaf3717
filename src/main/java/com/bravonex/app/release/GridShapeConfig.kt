package com.bravonex.app.release

/**
 * The outline of one grid cell (a missing class: written from its callers): its corners as "x#y"
 * strings, in percent of the canvas.
 */
class GridShapeConfig {
    var lines: List<String> = emptyList()
}
