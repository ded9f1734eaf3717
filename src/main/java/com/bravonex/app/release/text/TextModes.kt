/*
 * Holds fixed integer mode values and hands out 1, 2 and 3 through companion getters, keeping the
 * constants themselves private.
 */
package com.bravonex.app.release.text

class TextModes {
  companion object {
    private val MODE_ZERO:Int = 0
    private val MODE_ONE:Int = 1
    private val MODE_TWO:Int = 2
    private val MODE_THREE:Int = 3

    fun getModeOne() : Int {
      return MODE_ONE
    }
    fun getModeTwo() : Int {
      return MODE_TWO
    }
    fun getModeThree() : Int {
      return MODE_THREE
    }
  }
}
