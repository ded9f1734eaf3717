/*
 * Holds a String default for a fragment argument, empty unless given.
 */
package com.bravonex.baselib.util

class FragmentStringArg(def: String = "") : FragmentBase() {
    private val mDefaultValue: String = def
}
