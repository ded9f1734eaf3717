/*
 * Static string helpers for config values.
 */
package com.bravonex.baselib.config

class ConfigParser {
    companion object {

        @JvmStatic
        fun parseIntArray(input: String): IntArray {
            val trimmed = input.trim()
            if (trimmed.isEmpty()) {
                return IntArray(0)
            }
            val values = trimmed.split(",")
            val returnedArray = IntArray(values.size)
            for (i in values.indices) {
                returnedArray[i] = values[i].trim().toInt()
            }
            return returnedArray
        }

        @JvmStatic
        fun equalsSafe(s1: String?, s2: String?): Boolean {
            if (s1 == null) {
                return false
            }
            if (s2 == null) {
                return false
            }
            return s1.equals(s2)
        }
    }
}
