/*
 * Seven singleton states, each holding a private integer code unreadable outside this class.
 */
package com.bravonex.app.release

sealed class Mode(private val code: Int) {
    object Disabled : Mode(0)

    object Enabled : Mode(1)

    object Pending : Mode(2)

    object Done : Mode(3)

    object Failed : Mode(4)
    object Cancelled : Mode(6)
    object Unknown : Mode(8)
}
