/*
 * Holds a private customGrid flag, false by default, with no accessor.
 */
package com.bravonex.app.release.viewmodel

class GridConfig(private var customGrid: Boolean = false)
