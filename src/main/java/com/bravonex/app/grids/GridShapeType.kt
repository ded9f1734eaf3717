/*
 * Maps four grid shape kinds to fixed integer codes held in value.
 */
package com.bravonex.app.grids

enum class GridShapeType(val value: Int) {
    BASIC_GEOMETRY(1),
    BASIC_SHAPE(2),
    PACK_SHAPE(3),
    PACK_CUSTOM_SHAPE(4),
}
