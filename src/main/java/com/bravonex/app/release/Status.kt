/*
 * Two singleton states and a Valued state holding a private integer.
 */
package com.bravonex.app.release

sealed class Status(private val code: Int) {
    object Idle: Status(0)
    object Ready: Status(1)
    class Valued(private val value: Int): Status(2)
}
