/*
 * Single static feature switch whose isEnabled always returns false.
 */
package com.bravonex.baselib.config

class ConfigFlags {
    companion object {
        @JvmStatic
        fun isEnabled(): Boolean {
            return false
        }
    }
}
