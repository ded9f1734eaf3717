/*
 * Shows a search screen backed by UnsplashRepository: an edit field, a list of recent keywords and
 * trending topics, and a message area used when the network is unavailable or a search fails. The
 * adapter sends row clicks through a channel, and a single coroutine reads them and either
 * searches or deletes a history entry. Searches from the keyboard action, the newline watcher and
 * the list all reach searchPhoto. It queries page 1 and, on a non-empty result, updates history,
 * resumes the pending continuation and removes the fragment. History is saved through the
 * repository after each change and reloaded by updateList, so the repository copy is what every
 * rebuild shows.
 */
package com.bravonex.app.release

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.R
import com.bravonex.app.release.imageselector.SearchResult
import com.bravonex.baselib.common.CommonBaseFragmentEx
import com.bravonex.baselib.config.Logger
import com.bravonex.baselib.isNull
import com.bravonex.baselib.network.NetworkUtils
import com.bravonex.baselib.unsplash.apiservice.UnsplashRepository
import com.bravonex.baselib.view.IconFontTextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

/**
 * Runs its coroutines on a MainScope, so launched blocks, channel reads and view updates all
 * happen on the main thread. Work launched in the scope is cancelled when the view is destroyed.
 */
class UnSplashSearchFragment : CommonBaseFragmentEx(), CoroutineScope {
    private var attachedActivity: FragmentActivity? = null
    private var rootView: ViewGroup? = null
    private var adapter: SearchAdapter? = null
    /**
     * Set from outside through setPendingContinuation and resumed with a Success only when a
     * search returns at least one photo; nothing here clears it after resuming.
     */
    private var pendingContinuation: Continuation<SearchResult>? = null
    /**
     * MainScope pairs a SupervisorJob with Dispatchers.Main, so a failing child coroutine does not
     * cancel its siblings or the scope.
     */
    private val scope: CoroutineScope = MainScope()
    /**
     * In-memory copy of the search history; updateList replaces it with the repository's list on
     * every rebuild, so edits must be saved before updateList runs or they are lost from the list.
     */
    private var recentKeywords = arrayListOf<String>()
    /**
     * Rendezvous channel with no buffer: the adapter's offer succeeds only while the monitorClick
     * loop is suspended waiting; otherwise offer returns false and that click is not delivered.
     */
    private val clickChannel = Channel<SearchItem>()

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * Base type for list rows; the adapter maps each subclass to a view type, while ContentClick
     * is only sent as a channel message and never placed in the list.
     */
    open class SearchItem

    class SearchTitleItem(private val title: String) : SearchItem() {
        fun getText(): String {
            return title
        }
    }

    class SearchContentItem(private val text: String) : SearchItem() {

        fun getText(): String {
            return text
        }
    }

    class SearchTrendItem(private val text: String) : SearchItem() {
        fun getText(): String {
            return text
        }
    }

    /**
     * Sent by the remove button of a history row; removeRecentItem matches the history entry by
     * text alone.
     */
    class ContentClick(val text: String, private val position: Int) : SearchItem()

    class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var textView: TextView = itemView.findViewById(R.id.text)
    }

    /**
     * The remove view is shown for history rows only; trend rows reuse the same layout and hide
     * it.
     */
    class ContentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var textView: TextView = itemView.findViewById(R.id.text)
        var removeView: View = itemView.findViewById(R.id.textRemove)
    }

    class TrendViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var textView: TextView = itemView.findViewById(R.id.text)
        var removeView: View = itemView.findViewById(R.id.textRemove)

    }

    /**
     * setItems swaps the list without notifying anything, so callers must call
     * notifyDataSetChanged afterwards, as updateList does.
     */
    class SearchAdapter(private var items: ArrayList<SearchItem>, val clickItemChannel: Channel<SearchItem>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        fun setItems(list: ArrayList<SearchItem>) {
            items = list
        }

        /**
         * Title rows get their own layout; content rows, trend rows and any unknown view type
         * share one layout, and the unknown case is still wrapped in a TitleViewHolder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == TYPE_TITLE) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.photo_meti_eltit_hcraes_hsalpsnu, parent, false)
                TitleViewHolder(view)
            } else if (viewType == TYPE_CONTENT) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.photo_meti_tluser_hcraes_hsalpsnu, parent, false)
                ContentViewHolder(view)
            } else if (viewType == TYPE_TREND) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.photo_meti_tluser_hcraes_hsalpsnu, parent, false)
                TrendViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.photo_meti_tluser_hcraes_hsalpsnu, parent, false)
                TitleViewHolder(view)
            }
        }

        /**
         * Any item that is not a title, content or trend item is reported as TYPE_CONTENT.
         */
        override fun getItemViewType(position: Int): Int {
            val item = items[position]
            return when (item) {
                is SearchTitleItem -> {
                    TYPE_TITLE
                }
                is SearchContentItem -> {
                    TYPE_CONTENT
                }
                is SearchTrendItem -> {
                    TYPE_TREND
                }
                else -> {
                    TYPE_CONTENT
                }
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * A holder is bound only when its class matches the item's type, so a mismatched holder
         * stays unbound. Click listeners are replaced on every bind and capture the current
         * position.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val type = this.getItemViewType(position)
            if (type == TYPE_TITLE) {
                if (holder is TitleViewHolder) {
                    val item = items[position] as SearchTitleItem
                    holder.textView.text = item.getText()
                }
            } else if (type == TYPE_CONTENT) {
                if (holder is ContentViewHolder) {
                    val item = items[position] as SearchContentItem
                    holder.textView.text = item.getText()
                    holder.textView.setOnClickListener {
                        // Content and trend rows send the item itself, which monitorClick turns
                        // into a search.
                        clickItemChannel.offer(item)
                    }
                    holder.removeView.visibility = View.VISIBLE
                    holder.removeView.setOnClickListener {
                        // The remove button sends a ContentClick instead of the item, which
                        // monitorClick routes to removeRecentItem rather than to a search.
                        clickItemChannel.offer(ContentClick(item.getText(), position))
                    }
                }
            } else if (type == TYPE_TREND) {
                if (holder is TrendViewHolder) {
                    val item = items[position] as SearchTrendItem
                    holder.textView.text = item.getText()
                    holder.textView.setOnClickListener {
                        clickItemChannel.offer(item)
                    }
                    holder.removeView.visibility = View.GONE
                }
            }
        }

    }

    companion object {
        private const val TYPE_TITLE = 0
        private const val TYPE_CONTENT = 1
        private const val TYPE_TREND = 2
        private const val TAG = "UnSplashSearchFragment"

        /**
         * These getters expose the private view-type constants and the tag to code outside the
         * class.
         */
        fun getTag(): String {
            return TAG
        }

        fun getTypeTitle(): Int {
            return TYPE_TITLE
        }

        fun getTypeContent(): Int {
            return TYPE_CONTENT
        }

        fun getTypeTrend(): Int {
            return TYPE_TREND
        }
    }

    fun getPendingContinuation(): Continuation<SearchResult>? {
        return this.pendingContinuation
    }

    fun setPendingContinuation(continuation: Continuation<SearchResult>?) {
        this.pendingContinuation = continuation
    }

    private var keyword = ""

    /**
     * Only initView reads this to prefill the field, so it must be set before onCreateView to take
     * effect.
     */
    fun setKeyword(text: String) {
        keyword = text
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentActivity) {
            this.attachedActivity = context
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        Logger.debug("onCreate")
    }

    /**
     * If the inflated root is not a ViewGroup, rootView stays null and initView returns at once,
     * but the click loop is still started.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View? {
        rootView = inflater.inflate(R.layout.photo_tuoyal_tnemgarf_hcraes_hsalpsnu, container, false) as? ViewGroup
        initView()
        monitorClick()
        return rootView
    }

    /**
     * A single loop consumes every click. It runs until the view is destroyed, which cancels it.
     */
    private fun monitorClick() {
        launch {
            for (item in clickChannel) {
                when (item) {
                    is SearchTrendItem -> {
                        // Trending topics are searched without being added to history.
                        searchKeyword(item.getText(), false)
                    }
                    is ContentClick -> {
                        removeRecentItem(item)
                    }
                    is SearchContentItem -> {
                        searchKeyword(item.getText())
                    }
                }
            }
        }
    }

    /**
     * Saves before updateList, because updateList reloads history from the repository and would
     * otherwise show the old list. A text that is not in history still causes a save and a
     * rebuild.
     */
    private fun removeRecentItem(item: ContentClick) {
        if (recentKeywords.contains(item.text)) {
            recentKeywords.remove(item.text)
        }
        UnsplashRepository.saveSearchHistory(recentKeywords)
        updateList()
    }

    private fun initView() {
        // Every lookup below goes through root; without a ViewGroup nothing is wired.
        val root = rootView ?: return
        root.findViewById<EditText>(R.id.searchBarText)?.setOnClickListener {
            requestSearchFocus()
        }
        root.findViewById<EditText>(R.id.searchBarText)?.imeOptions = EditorInfo.IME_ACTION_SEARCH
        // The watcher is added before setText(keyword), so prefilling the field already runs
        // onTextChanged.
        root.findViewById<EditText>(R.id.searchBarText).addTextChangedListener(searchTextWatcher)
        root.findViewById<EditText>(R.id.searchBarText).setOnEditorActionListener(SearchEditorActionListener(root, this))
        root.findViewById<EditText>(R.id.searchBarText)?.setText(keyword)
        root.findViewById<EditText>(R.id.searchBarText)?.requestFocus()

        // The launch is dispatched to the main thread after this call returns, so focus and the
        // keyboard are requested once the view is in place, and only when a network is available.
        launch {
            if (com.bravonex.baselib.network.NetworkUtils.isNetworkAvailable()) {
                requestSearchFocus()
            }
        }

        // The icon clears the text; the cancel label hides the keyboard and removes the fragment.
        root.findViewById<IconFontTextView>(R.id.searchBarCancelText)
            ?.setOnClickListener(ClearSearchClickListener(root))

        root.findViewById<TextView>(R.id.searchBarCancel)?.let {
            it.setOnClickListener {
                hideKeyboard()
                removeFromActivity()
            }
        }

        val layoutManager = LinearLayoutManager(root.context)
        layoutManager.orientation = RecyclerView.VERTICAL
        root.findViewById<RecyclerView>(R.id.searchContent).let {
            it.layoutManager = layoutManager
        }
        root.findViewById<RecyclerView>(R.id.searchContent).let {
            it.addItemDecoration(SearchItemSpacing())
        }
        // updateList must run before the adapter is assigned, because the adapter is null until
        // updateList creates it on the first call.
        updateList()

        root.findViewById<RecyclerView>(R.id.searchContent).let {
            it.adapter = adapter
        }
        //validate network
        rootView?.findViewById<ConstraintLayout>(R.id.searchMsgMain)?.visibility = View.GONE
        // The message area starts hidden and shows the no-network texts only when no network is
        // available, the same check searchPhoto repeats before each search.
        if (!NetworkUtils.isNetworkAvailable()) {
            rootView?.findViewById<ConstraintLayout>(R.id.searchMsgMain)?.visibility = View.VISIBLE
            rootView?.findViewById<TextView>(R.id.searchMsg1)?.text =
                context?.resources?.getString(R.string.photo_tenretni_on_rorre_gp_ltni)
            rootView?.findViewById<TextView>(R.id.searchMsg2)?.text =
                context?.resources?.getString(R.string.photo_enilno_lairetam_hcraes)
        }
    }

    /**
     * Rebuilds the whole list. A title and one row per keyword are added only when history is
     * non-empty; a trending title and one row per topic are always added. Example: history [cat,
     * dog] and topics [sea] give title, cat, dog, title, sea.
     */
    private fun updateList() {
        // Returns before resources or the adapter are touched whenever isFragmentGone() is true.
        if (isFragmentGone()) {
            return
        }
        val list = arrayListOf<SearchItem>()
        //Search History
        recentKeywords = UnsplashRepository.loadSearchHistory()
        if (recentKeywords.size > 0) {
            val recentSearchText = resources.getString(R.string.photo_yrotsihhcraes_lairetam_hcraes)
            list.add(SearchTitleItem(recentSearchText))
            for (recent in recentKeywords) {
                list.add(SearchContentItem(recent))
            }
        }
        //Trending
        val trendingText = resources.getString(R.string.photo_gnidnert_lairetam_hcraes)
        list.add(SearchTitleItem(trendingText))
        val trends = UnsplashRepository.searchTopics
        for (topic in trends) {
            list.add(SearchTrendItem(topic))
        }
        // The adapter is created once and reused; later calls swap its list and trigger a full
        // refresh.
        if (adapter.isNull()) {
            adapter = SearchAdapter(list, clickChannel)
        } else {
            adapter?.setItems(list)
        }
        adapter?.notifyDataSetChanged()

    }

    /**
     * Shared entry point for the editor action listener, the newline watcher and list clicks;
     * addRecent defaults to true.
     */
    fun searchKeyword(text: String, addRecent: Boolean = true) {
        searchPhoto(text, addRecent)
    }

    /**
     * Without a network it shows the no-network message and returns before hiding the keyboard or
     * querying.
     */
    private fun searchPhoto(text: String, addRecent: Boolean) {
        rootView?.findViewById<ConstraintLayout>(R.id.searchMsgMain)?.visibility = View.GONE
        if (!NetworkUtils.isNetworkAvailable()) {
            rootView?.findViewById<ConstraintLayout>(R.id.searchMsgMain)?.visibility = View.VISIBLE
            rootView?.findViewById<TextView>(R.id.searchMsg1)?.text =
                context?.resources?.getString(R.string.photo_tenretni_on_rorre_gp_ltni)
            rootView?.findViewById<TextView>(R.id.searchMsg2)?.text =
                context?.resources?.getString(R.string.photo_enilno_lairetam_hcraes)
            return
        }
        hideKeyboard()

        // Queries page 1 in a main-scope coroutine, so the view updates after the call run on the
        // main thread.
        launch {
            val searchResult = UnsplashRepository.searchPhotos(text, 1)
            rootView?.findViewById<TextView>(R.id.searchNoResult)?.visibility = View.GONE
            rootView?.findViewById<ConstraintLayout>(R.id.searchMsgMain)?.visibility = View.GONE
            // Code 0 with a total above zero closes the screen; code 0 with no photos rebuilds the
            // list and shows the no-result label; any other code shows the message area.
            if (searchResult.code == 0) {
                if (searchResult.total > 0) {
                    try {
                        val result = SearchResult.Success(searchResult, text)
                        // Moves the keyword to the front of history and drops the fourth entry.
                        // Example: [a, b, c] and a search for d give [d, a, b, c], then
                        // removeAt(3) leaves [d, a, b]; a search for b instead gives [b, a, c] and
                        // drops nothing.
                        if (addRecent) {
                            if (recentKeywords.contains(text)) {
                                recentKeywords.remove(text)
                            }
                            recentKeywords.add(0, text)
                            if (recentKeywords.size > 3) {
                                recentKeywords.removeAt(3)
                            }
                            UnsplashRepository.saveSearchHistory(recentKeywords)
                            updateList()
                        }
                        // Any exception from building the result or resuming is swallowed, and the
                        // fragment still hides the keyboard and removes itself.
                        pendingContinuation?.resume(result)
                    } catch (e: Exception) {
                    }
                    hideKeyboard()
                    removeFromActivity()
                } else {
                    updateList()
                    rootView?.findViewById<TextView>(R.id.searchNoResult)?.visibility = View.VISIBLE
                }
            } else {
                try {
                    val result = SearchResult.Error(searchResult)
                    //没有网络
                    rootView?.findViewById<ConstraintLayout>(R.id.searchMsgMain)?.visibility = View.VISIBLE
                    // The message area is shown for every failed code; which texts appear depends
                    // on whether a network is available at this moment.
                    if (!NetworkUtils.isNetworkAvailable()) {
                        rootView?.findViewById<TextView>(R.id.searchMsg1)?.text =
                            context?.resources?.getString(R.string.photo_tenretni_on_rorre_gp_ltni)
                        rootView?.findViewById<TextView>(R.id.searchMsg2)?.text =
                            context?.resources?.getString(R.string.photo_enilno_lairetam_hcraes)
                    } else {
                        rootView?.findViewById<TextView>(R.id.searchMsg1)?.text =
                            context?.resources?.getString(R.string.photo_eltitrorre_lairetam_hcraes)
                        rootView?.findViewById<TextView>(R.id.searchMsg2)?.text =
                            context?.resources?.getString(R.string.photo_busrorre_lairetam_hcraes)
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Hides the soft keyboard using the search field's window token; it returns without doing
     * anything when there is no activity.
     */
    fun hideKeyboard() {
        val imm: InputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            ?: return
        rootView?.findViewById<EditText>(R.id.searchBarText)?.let {
            imm.showSoftInput(it, InputMethodManager.SHOW_IMPLICIT)
        }
        imm.hideSoftInputFromWindow(rootView?.findViewById<EditText>(R.id.searchBarText)?.windowToken, 0)
    }

    /**
     * Makes the field focusable, focuses it and asks for the keyboard with SHOW_IMPLICIT; the
     * keyboard request is skipped when there is no activity.
     */
    private fun requestSearchFocus() {
        rootView?.findViewById<EditText>(R.id.searchBarText)?.let {
            it.isFocusable = true
            it.requestFocus()
        }
        val imm: InputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            ?: return
        rootView?.findViewById<EditText>(R.id.searchBarText)?.let {
            imm.showSoftInput(it, InputMethodManager.SHOW_IMPLICIT)
        }

    }

    /**
     * Inner class so it can call searchKeyword and reach rootView of the fragment that owns it.
     */
    inner class SearchTextWatcher : TextWatcher {

        private var hasText = false

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // A trailing newline searches the text before it and records it in history. Example:
            // cat followed by a newline searches cat.
            if (s.isNotEmpty()) {
                val last = s.subSequence(s.length - 1, s.length).toString()
                if (last.lowercase() == "\n") {
                    val str = s.subSequence(0, s.length - 1).toString()
                    searchKeyword(str, true)
                    return
                }
            }
            // Trims chars <= ' ' from both ends by hand, the same rule as String.trim(). For "  ab
            // " this gives begin=2, end=3, so "ab" remains.
            val str: String = s.toString()
            var begin = 0
            var end = str.length - 1
            var started = false
            while (begin <= end) {
                val index = if (started) end else begin
                val ch = str[index]
                val isSpace = ch <= ' '
                if (!started) {
                    if (!isSpace) {
                        started = true
                    } else {
                        begin++
                    }
                } else {
                    if (isSpace) {
                        end--
                    } else {
                        break
                    }
                }
            }
            // hasText is true only when something other than whitespace or control characters
            // remains after trimming.
            hasText = str.subSequence(begin, end + 1).toString().isNotEmpty()
        }

        override fun afterTextChanged(s: Editable) {
            var pos = 0
            pos = rootView?.findViewById<EditText>(R.id.searchBarText)?.selectionEnd?:0
            if (s.length > 10000) {
                val newStr = s.toString().substring(0, 1000)
                rootView?.findViewById<EditText>(R.id.searchBarText)?.setText(newStr)
                rootView?.findViewById<EditText>(R.id.searchBarText)?.setSelection(newStr.length)
            } else if (pos > 1) {
                StringBuilder()
            }
        }

    }


    override fun onDestroyView() {
        // Cancels only the children, so the MainScope's job stays active and a later onCreateView
        // can start the click loop again.
        coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    /**
     * Created once per fragment and added again to each newly inflated search field by initView.
     */
    private val searchTextWatcher = SearchTextWatcher()

}
