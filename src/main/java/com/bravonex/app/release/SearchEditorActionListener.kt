/*
 * Handles the keyboard's search action for the search field. Non-empty text is passed to the
 * fragment's searchKeyword with history recording on. The search action is consumed even when the
 * field is empty; other actions return false so default handling continues.
 */
package com.bravonex.app.release

import android.view.KeyEvent
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.bravonex.app.R

class SearchEditorActionListener(
    private val group: ViewGroup,
    private val fragment: UnSplashSearchFragment
) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if ((group.findViewById<EditText>(R.id.searchBarText)?.text?.length ?: 0) > 0) {
                fragment.searchKeyword(group.findViewById<EditText>(R.id.searchBarText)?.text.toString())
            }
            return true
        }
        return false
    }
}
