/*
 * Shows keyword suggestions as a vertical list through SearchKeywordAdapter. The list starts from
 * the "list" argument and is replaced later through updateKeywords. A tapped keyword is forwarded
 * to the host SearchActivity's search.
 */
package com.bravonex.app.store.ui.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.R
import com.bravonex.app.store.ui.SearchActivity

class SearchKeywordListFragment : Fragment(), SearchKeywordAdapter.OnKeywordClickListener {

    private var keywords: ArrayList<String> = ArrayList()
    private lateinit var keywordList: RecyclerView
    /**
     * Stays null if there was no context in onCreateView. The RecyclerView then has no adapter,
     * and updateKeywords only stores the list.
     */
    private var adapter: SearchKeywordAdapter? = null

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.photo_tnemgarf_tsil_drowyek_hcraes, container, false)
        keywordList = view.findViewById(R.id.search_autocomplete_list)
        // Without the argument, keywords keeps its current value.
        arguments?.getStringArrayList("list")?.let {
            keywords =  it
        }

        context?.let {
            // The adapter is given the same list object that keywords refers to.
            adapter = SearchKeywordAdapter(it, keywords, this)
        }
        keywordList.adapter = adapter
        keywordList.layoutManager = LinearLayoutManager(this.activity).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        return view
    }

    override fun onKeywordClick(keyword: String) {
        activity?.let {
            if (it is SearchActivity) {
                it.search(keyword)
            }
        }
    }

    /**
     * If this is called before onCreateView, the list is only stored, and it is overwritten by the
     * "list" argument when the view is created.
     */
    fun updateKeywords(newlist: ArrayList<String>) {
        keywords = newlist
        adapter?.let {
            it.setKeywords(newlist)
            it.notifyDataSetChanged()
        }
    }

    companion object {
        fun newInstance(list: ArrayList<String>): SearchKeywordListFragment {
            return SearchKeywordListFragment().apply {
                arguments = Bundle().apply {
                    putStringArrayList("list", list)
                }
            }
        }
    }
}
