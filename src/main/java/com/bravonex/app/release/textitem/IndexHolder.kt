/*
 * Declares an integer index that implementors can read and replace.
 */
package com.bravonex.app.release.textitem

interface IndexHolder {
    fun getIndex(): Int
    fun setIndex(index: Int)
}
