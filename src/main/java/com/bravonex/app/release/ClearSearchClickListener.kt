/*
 * Clears the searchBarText field found in the given group on each click; the clicked view itself
 * is ignored.
 */
package com.bravonex.app.release

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.bravonex.app.R

class ClearSearchClickListener(private val group: ViewGroup) : View.OnClickListener {
    override fun onClick(v: View?) {
        group.findViewById<EditText>(R.id.searchBarText).setText("")
    }
}
