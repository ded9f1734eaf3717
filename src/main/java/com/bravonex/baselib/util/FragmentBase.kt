/*
 * Gives a fragment an empty arguments Bundle when it has none, so later argument access finds one.
 */
package com.bravonex.baselib.util

import android.os.Bundle
import androidx.fragment.app.Fragment

open class FragmentBase {
    fun ensureArguments(thisRef: Fragment?) {
        if (thisRef?.arguments != null) return
        thisRef?.setArguments(Bundle())
    }
}
