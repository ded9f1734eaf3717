/*
 * Shows two tag clouds on a search screen. One is filled from the search history kept in the
 * shared preferences. The other holds trending labels, taken from the arguments and later replaced
 * through updateTrending. onCreateView must run first, because it binds the three lateinit views
 * and reads the arguments that populateTags depends on. Tapping a tag in either cloud sends a
 * click event and, when the host is a SearchActivity, starts a search for that keyword.
 */
package com.bravonex.app.store.ui.search

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bravonex.app.R
import com.bravonex.app.store.ui.SearchActivity
import com.bravonex.baselib.prefs.AppPrefs as GlobalPrefManager
import com.bravonex.baselib.stat.event.SearchEvent
import com.bravonex.baselib.view.TagCloudLinkView

class SearchHistoryFragment : Fragment(), TagCloudLinkView.OnTagSelectListener {

    private lateinit var historyView: TagCloudLinkView
    private lateinit var trendingView: TagCloudLinkView
    private lateinit var titleView: TextView
    /**
     * Replaced by the "toplabels" argument only when that list is non-empty. Otherwise it stays an
     * empty list, and the trending cloud renders with no tags.
     */
    private var topLabels: ArrayList<String> = ArrayList()
    /**
     * Gates the show events that populateTags sends. updateTrending passes report as false, so a
     * refresh never sends one, whatever this flag is.
     */
    private var reportImp = false

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.photo_tnemgarf_yrotsih_hcraes, container, false)

        titleView = view.findViewById(R.id.title_search_history)
        historyView = view.findViewById(R.id.content_search_history)
        trendingView = view.findViewById(R.id.content_trending)

        arguments?.getStringArrayList("toplabels")?.let {
            if (it.isNotEmpty()) {
                topLabels = it
            }
        }

        // Runs whenever arguments exist, because getBoolean returns false for a missing key.
        arguments?.getBoolean("reportImp")?.let {
            reportImp = it
        }

        GlobalPrefManager.getInstance().searchHistoryList.let {
            populateTags(historyView, it, SearchEvent.TYPE_HISTORY, true)
        }
        populateTags(trendingView, topLabels, SearchEvent.TYPE_TRENDING, true)
        return view
    }

    private fun populateTags(view: TagCloudLinkView, list: List<String>, type: Byte, report: Boolean) {
        // Clearing first lets the same cloud be refilled, as updateTrending does, without keeping
        // the old tags.
        view.clear()

        // Only the history cloud is hidden when empty. An empty trending list falls through, can
        // still send a show event, and renders with no tags.
        if (list.isEmpty()) {
            // an empty history hides its whole section
            if (view == historyView) {
                titleView.visibility = View.GONE
                historyView.visibility = View.GONE
                return
            }
        }
        if (reportImp && report) {
            SearchEvent(type, SearchEvent.ACT_SHOW).send()
        }
        // When the fragment has no activity, no tags are added or rendered. The cloud has still
        // been cleared, and the show event may already have been sent.
        activity?.let {
            val inflater = LayoutInflater.from(it)
            list.forEach {
                val tagView = inflater.inflate(R.layout.photo_yrotsih_hcraes_meti, null)
                val label = tagView.findViewById<TextView>(R.id.search_history_item)
                label.text = it
                view.addTag(tagView, it)
            }
            view.setOnTagSelectListener(this)
            view.render()
        }
    }

    /**
     * type is supplied by the cloud. The click event is sent even when the host is not a
     * SearchActivity and no search follows.
     */
    override fun onTagSelected(view: View?, keyword: String, type: Byte) {
        Log.d("SearchHistoryFragment", "key word:$keyword")
        SearchEvent(type, SearchEvent.ACT_CLICK).send()
        activity?.let {
           if (it is SearchActivity) {
               it.search(keyword)
           }
        }
    }

    /**
     * Needs onCreateView to have run, since trendingView is lateinit. It does not update
     * topLabels.
     */
    fun updateTrending(list: List<String>) {
        populateTags(trendingView, list, SearchEvent.TYPE_TRENDING, false)
    }

    companion object {
        /**
         * The values go into the arguments bundle, and onCreateView reads them back under the same
         * keys.
         */
        fun newInstance(toplabels: ArrayList<String>, reportImp: Boolean): SearchHistoryFragment {
            return SearchHistoryFragment().apply {
                arguments = Bundle().apply {
                    putStringArrayList("toplabels", toplabels)
                    putBoolean("reportImp", reportImp)
                }
            }
        }
    }
}
