/*
 * Lists keyword strings, one row each, and reports the tapped row's text through
 * OnKeywordClickListener. The adapter itself is the click listener for every row, so a tapped
 * keyword is read back from the clicked view, not looked up by position.
 */
package com.bravonex.app.store.ui.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.R

class SearchKeywordAdapter(private val context: Context,
                           keywords: List<String>,
                           private val listener: OnKeywordClickListener)
    : RecyclerView.Adapter<SearchKeywordAdapter.KeywordViewHolder>(), View.OnClickListener {

    /**
     * Replaced by setKeywords, which does not notify the RecyclerView, so callers must notify
     * afterwards.
     */
    private var keywords: List<String> = keywords

    interface OnKeywordClickListener {
        fun onKeywordClick(keyword: String)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : KeywordViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.photo_meti_tsil_drowyek_hcraes, parent, false)
        return KeywordViewHolder(view)
    }

    override fun onBindViewHolder(holder: KeywordViewHolder, position: Int) {
        holder.keywordText?.text = keywords[position]
        // Every row shares this same listener, so onClick gets only the view and must recover the
        // keyword from it.
        holder.keywordItem?.setOnClickListener(this)
    }

    override fun getItemCount(): Int {
        return keywords.size
    }

    override fun onClick(v: View?) {
        // The text is searched for under the clicked keyword_item view. If no keyword_text is
        // found there, keyword is null, and toString passes the string "null" on.
        val keyword =  v?.findViewById<TextView>(R.id.keyword_text)?.text
        listener.onKeywordClick(keyword.toString())
    }

    fun setKeywords(newlist: List<String>) {
        // SearchKeywordListFragment.updateKeywords calls notifyDataSetChanged right after this.
        keywords = newlist
    }

    inner class KeywordViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val keywordText: TextView? = itemView.findViewById(R.id.keyword_text)
        val keywordItem: View? = itemView.findViewById(R.id.keyword_item)
    }
}
