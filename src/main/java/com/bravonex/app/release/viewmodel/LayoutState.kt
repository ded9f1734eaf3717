/*
 * Pairs a private customGrid flag with a public index that starts at 0.
 */
package com.bravonex.app.release.viewmodel

class LayoutState(private var customGrid: Boolean = false) {

    var index: Int = 0
}
