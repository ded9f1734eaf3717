/*
 * Shows Unsplash photos in a card image selector, loading them page by page and replacing the list
 * with search results. Page loads go as LoadImageRequest values through photoChannel to
 * monitorLoadImage, which starts loadImages for each one; results land in addPhotos, which maps
 * photos to items, drops repeated ids and records each page in pagedPhotos. A search goes through
 * the host's UnsplashSearchService, and a successful one rebuilds the list through resetState. The
 * lists counter, page, searchText, items and itemsById are shared by these paths, and results
 * tagged with an older lists value are dropped. Coroutines run in a MainScope whose children are
 * cancelled when the view is destroyed.
 */
package com.bravonex.app.release.imageselector

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.bravonex.app.R
import com.bravonex.app.core.result.Result
import com.bravonex.app.release.AbstractItemHolder
import com.bravonex.app.release.ImageSelectorBase
import com.bravonex.app.usage.suspendFuncWrap
import com.bravonex.baselib.config.CrashReporter
import com.bravonex.baselib.network.NetworkUtils
import com.bravonex.baselib.unsplash.UnsplashConfig
import com.bravonex.baselib.unsplash.data.UnsplashPhoto
import com.bravonex.baselib.unsplash.viewmodel.UnsplashViewModel
import com.bravonex.baselib.view.IconFontTextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlin.coroutines.CoroutineContext

/**
 * Image selector that lists Unsplash photos and lets the user search them.
 */
class UnSplashImageSelectorFragment : ImageSelectorCardFragment(), CoroutineScope {

    var searchService: UnsplashSearchService? = null
        private set
    /**
     * Taken from the host activity's ViewModel store, so it is shared with other fragments of that
     * activity. It stays null when the host is not a FragmentActivity, and loadImages then sees a
     * null result and takes its failure path.
     */
    var viewModel: UnsplashViewModel? = null
        private set

    /**
     * Items in display order. itemsById holds the same items keyed by unsplashId so addPhotos can
     * skip a photo already listed, and resetState clears both together.
     */
    val items: ArrayList<AbstractItemHolder.ItemData> = ArrayList()
    val itemsById: MutableMap<String, AbstractItemHolder.ItemData> = mutableMapOf()

    /**
     * MainScope runs on the main thread with a SupervisorJob, so one failed child does not cancel
     * the others.
     */
    private val scope = MainScope()

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        if (activity is FragmentActivity) {
            viewModel = ViewModelProviders.of(activity).get(UnsplashViewModel::class.java)
        }

        // Search is available only when the hosting activity implements UnsplashSearchService;
        // otherwise searchService stays null.
        if(activity is UnsplashSearchService) {
            searchService = activity
        }
    }

    /** Counts the lists resetState starts, so loadImages can tell a late page of an earlier one. */
    private var lists = 0

    /**
     * Starts a new list. Bumping lists makes requests and loads tagged with the previous value be
     * ignored, and clearing pagedPhotos lets page 1 be stored again.
     */
    private fun resetState() {
        lists++
        page = 1
        pagedPhotos.clear()
        itemsById.clear()
        items.clear()
    }

    /**
     * Turns the host's callback-style search into a Deferred through suspendFuncWrap; when
     * searchService is null the lambda starts no search.
     */
    private suspend fun fetchSearchResults(text: String): Deferred<SearchResult> {
        return suspendFuncWrap(coroutineContext) { _, continuation ->
            searchService?.search(text, continuation)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = super.onCreateView(inflater, container, savedInstanceState)
        rootView?.let { v ->
            val searchBar = v.findViewById<ConstraintLayout>(R.id.searchMain)
            searchBar?.visibility = View.VISIBLE

            // Reopens the search with the current text.
            v.findViewById<TextView>(R.id.searchBarText)?.setOnClickListener {
                doSearch(searchText)
            }

            v.findViewById<IconFontTextView>(R.id.searchBarCancelText)?.setOnClickListener {
                // Opens the search with an empty query; searchText changes only when a search
                // succeeds, so cancelling it leaves the current list and its paging as they were.
                doSearch("")
            }

            v.findViewById<TextView>(R.id.searchBarCancel)?.setOnClickListener {
                resetSearch()
            }

            updateSearchViews()

        }

        return rootView
    }

    /**
     * Only a Success changes anything: the list is rebuilt, the results are stored as page 1, and
     * the counter goes from 1 to 2 so loadNextPage asks for page 2 of the search text. Any other
     * result leaves the list, text and counter as they were.
     */
    private fun doSearch(text: String) {
        launch {
            val result = fetchSearchResults(text).await()
            if(result is SearchResult.Success) {
                resetState()
                // Called right after resetState, so items is empty and setItems(null) is passed
                // before the results are added.
                addPhotos(null)
                searchText = result.text
                updateSearchViews()
                addPhotos(ArrayList(result.response.results), 1)
                page ++
            }
        }
    }

    /**
     * Back to the list without a search. resetState empties items, so refreshPhotos requests page
     * 1 with empty text.
     */
    private fun resetSearch() {
        resetState()
        searchText = ""
        updateSearchViews()
        page = 1
        refreshPhotos()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The channel consumer is started before refreshPhotos runs, because offer on a rendezvous
        // channel hands a request over only when a receiver is already waiting.
        monitorLoadImage()

        launch { refreshPhotos() }
    }

    /**
     * Raw photos per page number for the current list. A key that is present means the page is
     * loaded, and loadNextPage and loadImages use this to skip it.
     */
    val pagedPhotos = hashMapOf<Int, ArrayList<UnsplashPhoto>>()

    /**
     * Example: page is 3 and pages 3 and 4 are stored. The loop moves to 5, a request for page 5
     * is offered with the current text and lists, and page becomes 6.
     */
    fun loadNextPage() {
        // A later page can be stored while the counter is set back to an earlier one that failed:
        // the counter moves past it, so paging goes on after the failed page.
        while (pagedPhotos.containsKey(page)) page++
        if (!pagedPhotos.containsKey(page)) {
            photoChannel.offer(LoadImageRequest(searchText, page, lists))
            page++
        }
    }

    // Page load requests, handled in order by monitorLoadImage.
    val photoChannel = Channel<LoadImageRequest>(Channel.RENDEZVOUS)

    /**
     * searchText is the text of the list shown. page is the next page number to request, and after
     * a failure it can trail pages already stored.
     */
    var searchText: String = ""
    var page:Int = 1

    private fun loadImages(text: String, page: Int, list: Int) {
        // Each call runs in its own coroutine, so the channel loop passes on the next request
        // without waiting, and several loads can be in flight at once.
        launch {
            val result = viewModel?.loadMainPagePhotos(text, page)
            if (result is Result.Success) {
                // Checked again after the load returns, because another request for the same page
                // may have stored its photos while this one was in flight, or the list shown may
                // have been rebuilt since (another search, or the same text again); such a late
                // result is dropped.
                if (list == lists && !pagedPhotos.containsKey(page)) {
                    addPhotos(ArrayList(result.result), page)
                }
            } else {
                // A failed load passes null, which only shows the empty state when nothing is
                // listed yet; existing items stay, and the counter goes back to the failed page so
                // the next loadNextPage asks for it again.
                if (list == lists && page < this@UnSplashImageSelectorFragment.page) this@UnSplashImageSelectorFragment.page = page
                addPhotos(null)
            }
        }
    }


    /**
     * Shows searchText in the bar. An empty text shows the hint icon and hint text and hides the
     * cancel icon; any other text does the reverse.
     */
    private fun updateSearchViews() {
        rootView?.findViewById<TextView>(R.id.searchBarText)?.let {
            it.text = searchText
        }

        if(searchText.isEmpty()) {
            rootView?.findViewById<IconFontTextView>(R.id.searchBarCancelText)?.visibility = View.GONE
            rootView?.findViewById<IconFontTextView>(R.id.searchIconHint)?.visibility = View.VISIBLE
            rootView?.findViewById<TextView>(R.id.searchTextHint)?.visibility = View.VISIBLE
        } else {
            rootView?.findViewById<IconFontTextView>(R.id.searchBarCancelText)?.visibility = View.VISIBLE
            rootView?.findViewById<IconFontTextView>(R.id.searchIconHint)?.visibility = View.GONE
            rootView?.findViewById<TextView>(R.id.searchTextHint)?.visibility = View.GONE
        }
    }

    /**
     * Runs until the scope's children are cancelled in onDestroyView, passing each request to
     * loadImages with the list value it was made under.
     */
    private fun monitorLoadImage() {
        launch {
            for (request in photoChannel) {
                loadImages(request.text, request.page, request.list)
            }
        }
    }

    /**
     * Equal when text, page and list match. Example: text "" has hash 0, so page 3 gives
     * 0 * 31 + 3 = 3.
     */
    class LoadImageRequest(val text: String, val page: Int, val list: Int) {
        /**
         * list is left out of the hash. Equal requests still hash alike, because equals compares
         * list as well.
         */
        override fun hashCode(): Int {
            return text.hashCode() * 31 + page
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other != null && other is LoadImageRequest) {
                return text == other.text && page == other.page && list == other.list
            }

            return false
        }

        override fun toString(): String {
            return "LoadImageRequest(text=$text, page=$page, list=$list)"
        }
    }


    /**
     * Without a network only the dialog is shown and nothing is requested. Otherwise pagedPhotos
     * is cleared and a request for the current page with empty text is offered. When viewModel is
     * null it is always offered; when viewModel is set it is offered only if nothing is listed
     * yet. Each time a request is offered, the counter moves on by one.
     */
    private fun refreshPhotos() {
        if (!NetworkUtils.isNetworkAvailable()) {
            NetworkUtils.showNoNetworkDialog(context)
        } else {
            pagedPhotos.clear()
            if (viewModel == null) {
                observeSearchResults()
                photoChannel.offer(LoadImageRequest("", page, lists))
                page++
            } else {
                if (items.size == 0) {
                    photoChannel.offer(LoadImageRequest("", page, lists))
                    page++
                }
            }
        }
    }

    /**
     * page is the key the photos are stored under in pagedPhotos and defaults to 1. A null list
     * leads to setItems(null) only when nothing is listed; existing items are never removed here.
     */
    fun addPhotos(photos: ArrayList<UnsplashPhoto>?, page: Int = 1) {
        if (photos == null && items.isEmpty()) {
            setItems(null)
        }
        photos?.let {
            val pickCounts = LinkedHashMap<String, Int>()
            // the host's picks, counted by path, so a picked photo shows picked in a new list
            (activity as? ImageSelectorBase)?.items?.forEach { pick -> pickCounts[pick.name] = (pickCounts[pick.name] ?: 0) + 1 }
            photos.forEach {
                val uri = it.urls?.thumbUrl + UnsplashConfig.utmParam
                try {
                    if (!TextUtils.isEmpty(uri)) {
                        val path = UnsplashConfig.getPhotoFilePath(it.photoId)
                        val value = AbstractItemHolder.ItemData(uri)
                        if (UnsplashConfig.isDownloaded(path)) {
                            value.path = path
                        }
                        value.unsplashId = it.photoId
                        value.name = it.urls?.regularUrl + UnsplashConfig.utmParam
                        value.resolution = it.links?.downloadLink + UnsplashConfig.utmParam
                        value.subtitle = it.links?.downloadLocation
                        // Example: if the host holds two picks whose name equals this photo's file
                        // path, the new item gets selectCount 2; a photo with no matching pick
                        // gets 0.
                        value.selectCount = pickCounts[UnsplashConfig.getPhotoFilePath(value.unsplashId)] ?: 0
                        value.extra = it.user?.name
                        value.dateText = it.user?.username
                        value.thumbUrl = it.user?.links?.htmlLink + UnsplashConfig.utmQuery

                        // The first copy of an id wins. A repeat on a later page or in the same
                        // batch is skipped, so items holds each id at most once.
                        if (!itemsById.containsKey(value.unsplashId)) {
                            itemsById[value.unsplashId] = value
                            items.add(value)
                        }
                    }
                } catch (e: Exception) {
                    // A failure on one photo is reported and that photo is skipped; the rest of
                    // the batch still goes in.
                    CrashReporter.reportException(e)
                }


            }

            // The whole list is passed each time, not only the new photos.
            setItems(items)
            // The raw batch is recorded even when every photo in it was a duplicate, so the page
            // still counts as loaded.
            pagedPhotos[page] = photos
        }
    }

    override fun createAdapter(): ImageSelectorAdapter {
        val adapter = super.createAdapter()
        adapter.hideCamera = true
        return adapter
    }

    override fun onDestroyView() {
        // cancelChildren stops the channel loop and in-flight loads but keeps the scope's job
        // active, so onViewCreated can launch them again for a new view.
        scope.coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    /**
     * Maps the view model's photos LiveData the same way as addPhotos, with two differences.
     * pickCounts stays empty, so every item gets selectCount 0, and nothing is stored in
     * pagedPhotos. With the fragment as the lifecycle owner, delivery stops once the fragment is
     * destroyed.
     */
    private fun observeSearchResults() {
        viewModel?.photos?.observe(this, Observer {
            if (it == null && items.isEmpty()) {
                setItems(null)
            }

            it?.let {
                val pickCounts = LinkedHashMap<String, Int>()
                it.forEach {
                    val uri = it.urls?.thumbUrl + UnsplashConfig.utmParam
                    try {
                        if (!TextUtils.isEmpty(uri)) {
                            val path = UnsplashConfig.getPhotoFilePath(it.photoId)
                            val value = AbstractItemHolder.ItemData(uri)
                            if (UnsplashConfig.isDownloaded(path)) {
                                value.path = path
                            }
                            value.unsplashId = it.photoId
                            value.name = it.urls?.regularUrl + UnsplashConfig.utmParam
                            value.resolution = it.links?.downloadLink + UnsplashConfig.utmParam
                            value.subtitle = it.links?.downloadLocation
                            value.selectCount = pickCounts[UnsplashConfig.getPhotoFilePath(value.unsplashId)] ?: 0
                            value.extra = it.user?.name
                            value.dateText = it.user?.username
                            value.thumbUrl = it.user?.links?.htmlLink + UnsplashConfig.utmQuery

                            if (!itemsById.containsKey(value.unsplashId)) {
                                itemsById[value.unsplashId] = value
                                items.add(value)
                            }
                        }
                    } catch (e: Exception) {
                        CrashReporter.reportException(e)
                    }


                }

                setItems(items)
            }
        })
    }
}
