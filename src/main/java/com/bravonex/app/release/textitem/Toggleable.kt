/*
 * Declares a checked flag that implementors can read and set.
 */
package com.bravonex.app.release.textitem

interface Toggleable {
    fun isChecked(): Boolean
    fun setChecked(checked: Boolean)
}
