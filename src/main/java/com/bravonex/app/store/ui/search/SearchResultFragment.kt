/*
 * Shows search results in a three-column grid. newInstance stores the results before any view
 * exists, and bindAdapter hands them to a new SearchResultAdapter when the view is created.
 * Because the results are kept in a field, not in the arguments, a fragment re-created without
 * newInstance starts with an empty list. Tapping a result opens its detail preview through the
 * host SearchActivity.
 */
package com.bravonex.app.store.ui.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.R
import com.bravonex.app.store.ui.SearchActivity
import com.bravonex.baselib.search.SearchResultResponse

class SearchResultFragment : Fragment(), SearchResultAdapter.OnResultClickListener {


    private var results: List<SearchResultResponse.ResultItem> = ArrayList()

    private lateinit var resultList: RecyclerView
    /**
     * Assigned in bindAdapter, and only when a context is available.
     */
    private lateinit var adapter: SearchResultAdapter

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = LayoutInflater.from(activity).inflate(R.layout.photo_tnemgarf_tluser_hcraes, container, false)
        resultList = view.findViewById(R.id.search_result_list)
        bindAdapter()
        return view
    }

    private fun bindAdapter() {
        context?.let {
            adapter = SearchResultAdapter(it, results)
            resultList.adapter = adapter
            // The 3 sets the number of grid columns.
            val gridLayoutManager = GridLayoutManager(it, 3)
            resultList.layoutManager = gridLayoutManager
            // Set after the adapter is attached, so clicks reach onResultClick, which ignores them
            // unless the host is a SearchActivity.
            adapter.setListener(this)
        }
    }

    /**
     * resultId is the item id stored by the adapter, not the adapter position.
     */
    override fun onResultClick(resultId: Int) {
        activity?.let {
            if (it is SearchActivity) {
                it.showDetailPreview(resultId)
            }
        }
    }

    /**
     * Called only from newInstance, before onCreateView, so the list is in place when bindAdapter
     * builds the adapter. A later call would not reach the adapter, which keeps the list it was
     * built with.
     */
    private fun setResults(list: List<SearchResultResponse.ResultItem>) {
        results = list
    }

    companion object {
        fun newInstance(itemList: List<SearchResultResponse.ResultItem>): SearchResultFragment {

            return SearchResultFragment().apply {
                setResults(itemList)
            }
        }
    }
}
