/*
 * Exposes settable width and height plus a float array of matrix values.
 */
package com.bravonex.app.release.textitem

interface Sizeable {
    fun setSize(width: Float, height: Float)
    fun getWidth(): Float
    fun getHeight(): Float

    fun getMatrixValues(): FloatArray
}
