/*
 * Shows a title and a message. When both are null or empty, it shows a loading spinner instead, so
 * the same fragment serves as both a placeholder and a message screen.
 */
package com.bravonex.app.store.ui.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bravonex.app.R

class SearchMessageFragment: Fragment() {
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.photo_tnemgarf_egassem_hcraes, container, false)
        // Missing arguments give null here, and setting null on a TextView shows it empty.
        val title = arguments?.getString("title")
        val content = arguments?.getString("content")
        view.findViewById<TextView>(R.id.title).text = title
        view.findViewById<TextView>(R.id.content).text = content

        // no message text at all: show the loading indicator instead
        if (title.isNullOrEmpty() && content.isNullOrEmpty()) {
            view.findViewById<ProgressBar>(R.id.loading_progress).visibility = View.VISIBLE
        } else {
            view.findViewById<ProgressBar>(R.id.loading_progress).visibility = View.GONE
        }

        return view
    }

    companion object {
        /**
         * Calling newInstance("", "") produces the loading state, since both strings are empty.
         */
        fun newInstance(title: String, content: String): SearchMessageFragment {
            return SearchMessageFragment().apply {
                arguments = Bundle().apply {
                    putString("title", title)
                    putString("content", content)
                }
            }
        }
    }
}
