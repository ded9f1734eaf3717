/*
 * Shows one tab's media items in a grid and handles taps on them. onCreate reads the layout style
 * and column count from the arguments. setTab and setListener configure the fragment. setItems
 * stores a list and, once the view is live, calls updateAdapter. The first updateAdapter call
 * builds the adapter, grid layout, spacing and scroll listener; later calls only swap the data.
 * updateEmptyState then switches between the grid and a per-tab empty view. The error-mask flag
 * and the item list are kept as fields so that values set before the view exists are applied in
 * onViewCreated.
 */
package com.bravonex.app.release.imageselector

import android.app.Activity
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bravonex.app.R
import com.bravonex.app.release.BitmapLoader
import com.bravonex.app.release.AbstractItemHolder as ImageSelectorBaseViewHolder
import com.bravonex.app.release.PhotoSelectorWithLayoutActivity
import com.bravonex.app.release.VideoInfoCache
import com.bravonex.baselib.common.AbstractFragment
import com.bravonex.baselib.isNull
import com.bravonex.baselib.network.NetworkUtils
import com.bravonex.baselib.view.IconFontTextView
import com.bravonex.videolib.util.TimeFormatter
import java.io.File

open class ImageSelectorCardFragment : AbstractFragment() {
    private var activity: Activity? = null
    private var recycleView: ImageSelectorRecycleView? = null
    private var emptyView: View? = null
    private var emptyIcon: IconFontTextView? = null
    private var emptyTitle: TextView? = null
    private var emptyDetail: TextView? = null

    private var hasBottomPadding: Boolean = false
    private var bottomPadding: Int = 0

    protected var rootView: View? = null
    /**
     * Chooses the adapter class in createAdapter and the empty-view texts in updateEmptyState, so
     * setTab must be called before items arrive or the view is created; tabs are matched as plain
     * strings.
     */
    private var currentTab: String = "tab_all"
    /**
     * Only the two recognised argument names change this; any other name keeps the default style.
     */
    private var layoutStyle = DEFAULT_LAYOUT_STYLE

    /**
     * Number of grid columns; it is also the span a search item takes in getSpanSize.
     */
    private var spanCount: Int = 3

    private var listener: CardListener? = null

    /**
     * Replaced rather than mutated, and after updateAdapter it is the adapter's own copy, which
     * may carry a camera entry at index 0.
     */
    private var itemList = ArrayList<ImageSelectorBaseViewHolder.ItemData>()
    /**
     * Tells "set to an empty list" apart from "not set yet", so onViewCreated shows the empty view
     * only in the first case.
     */
    private var itemsSet = false

    /**
     * Guards adapter updates from setItems: without an attached, unfinished activity, isAdded and a
     * created view, updateAdapter would touch views or resources that are not there.
     */
    private fun isActive(): Boolean {
        return (activity != null
                && (activity?.isFinishing == false)
                && isAdded
                && recycleView != null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // A missing argument falls back to "ImageSelector", which gives the default style.
            val layoutStyleName = it.getString(layoutStyleKey, "ImageSelector")
            if (TextUtils.equals(layoutStyleName, "ImageSelector")) {
                layoutStyle = DEFAULT_LAYOUT_STYLE
            } else if (TextUtils.equals(layoutStyleName, "ImageSelectorWithLayout")) {
                layoutStyle = LAYOUT_WITH_LAYOUT
            }

            spanCount = it.getInt(rowItemCountKey, 3)
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        // Kept until onDetach; isActive, the Glide calls and the adapter constructors depend on
        // it.
        this.activity = activity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        rootView = inflater.inflate(R.layout.photo_etihw_regap_weiv_rotceles_egami_meti, container, false)
        return rootView
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        recycleView = view.findViewById(R.id.pic_grid)

        emptyView = view.findViewById(R.id.empty_view)
        emptyIcon = view.findViewById(R.id.empty_icontext)
        emptyTitle = view.findViewById(R.id.empty_title)
        emptyDetail = view.findViewById(R.id.empty_detail)

        oopsMask = view.findViewById(R.id.oops_mask)
        // Setting a click listener makes the mask clickable, so touches on it are consumed instead
        // of reaching the grid underneath.
        oopsMask!!.setOnClickListener(NoOpClickListener)
        // setOopsMaskVisible may have run before the view existed and only recorded the flag; it
        // is applied here.
        if (oopsMaskShown) {
            oopsMask!!.visibility = View.VISIBLE
        } else {
            oopsMask!!.visibility = View.GONE
        }

        // initial view display
        if (itemList.size > 0) {
            // Items that arrived before the view failed isActive, so the adapter is built here
            // instead.
            updateAdapter()
        } else if ((itemsSet && currentTab != "tab_unsplash")
            || (currentTab == "tab_unsplash" && !NetworkUtils.isNetworkAvailable())) {
            // A tab handed no items (e.g. a gallery without photos), or the Unsplash tab without
            // network, shows its empty view; a tab still waiting for its items shows none yet
            updateEmptyState()
        }

        if (hasBottomPadding) {
            recycleView!!.clipToPadding = false
            recycleView!!.setPadding(0, 0, 0, bottomPadding)
        }
    }

    /**
     * A null list marks a failed load. On the tab_unsplash tab it shows the error mask and keeps
     * the previous items. A non-null list hides the mask and replaces them.
     */
    fun setItems(list: ArrayList<ImageSelectorBaseViewHolder.ItemData>?) {

        if (list == null) {
            if (currentTab == "tab_unsplash") {
                setOopsMaskVisible(true)
            }
            return
        }

        if (currentTab == "tab_unsplash") {
            setOopsMaskVisible(false)
        }

        itemList = list
        itemsSet = true

        // When the view is not ready, the list waits in itemList for onViewCreated.
        if (isActive()) {
            updateAdapter()
        }
    }

    /**
     * Can be called before the view exists; the flag is remembered and applied in onViewCreated.
     */
    fun setOopsMaskVisible(visible: Boolean) {
        oopsMaskShown = visible
        oopsMask?.let {
            if (visible) {
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.GONE
            }
        }
    }

    /**
     * Loads images only for children currently laid out in the grid, not for the whole list. A
     * view is required, and an attached activity is also required because of the activity!! below.
     */
    fun loadVisibleThumbnails() {
        val rv = recycleView ?: return

        val count = rv.childCount
        for (i in 0 until count) {
            val childView = rv.getChildAt(i) ?: continue
            val holderBase = rv.getChildViewHolder(childView)
            if (holderBase is ImageSelectorBaseViewHolder) {

                val itemHolder = holderBase
                // Holders with no bound item, such as the camera entry, are skipped.
                val itemData = itemHolder.item ?: continue
                val path = itemData.path

                val cache = VideoInfoCache.getInfoCache()
                val displaySize = cache.getScreenSize(activity!!)
                // Each thumbnail is requested at the screen width and height divided by
                // VideoInfoCache.CACHE_LIMIT.
                val width = displaySize.first / VideoInfoCache.CACHE_LIMIT
                val height = displaySize.second / VideoInfoCache.CACHE_LIMIT

                // Remote URLs and local videos get a listener that writes the video duration into
                // the holder's time label once the image is ready; local still images get none.
                if (URLUtil.isValidUrl(path)) {
                    Glide.with(getActivity()!!)
                        .load(path)
                        .listener(UrlTimeLoadListener(path, holderBase))
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .override(width, height)
                        .into(itemHolder.imageView)

                } else if (!BitmapLoader.isVideo(path)) {
                    Glide.with(getActivity()!!)
                        .load(File(path))
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .override(width, height)
                        .into(itemHolder.imageView)

                } else {
                    Glide.with(getActivity()!!)
                        .load(File(path))
                        .centerCrop()
                        .override(width, height)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .listener(FileTimeLoadListener(path, holderBase))
                        .into(itemHolder.imageView)
                }
            }
        }
    }

    fun getCurrentTab(): String = currentTab

    /**
     * Must run with the view created, because updateEmptyState dereferences the view fields with
     * !!.
     */
    private fun updateAdapter() {

        // Returns without changes while detached.
        val activity = activity ?: return

        // The first call after the view is created builds everything. Later calls only hand a
        // fresh copy of itemList to the existing adapter.
        if (adapter.isNull()) {

            adapter = createAdapter()
            adapter!!.let {
                val newItemList = ArrayList<ImageSelectorBaseViewHolder.ItemData>()
                newItemList.addAll(itemList)

                // With the camera shown, an EmptyItem is put at index 0 unless the list already
                // starts with one, so repeated builds do not stack entries. shouldHideCamera
                // returns true here, so this default createAdapter never adds one.
                if (!it.hideCamera) {
                    if (newItemList.size == 0 || newItemList[0] !is ImageSelectorBaseViewHolder.EmptyItem) {
                        val cameraItem = ImageSelectorBaseViewHolder.EmptyItem()
                        newItemList.add(0, cameraItem)
                    }
                }

                // itemList now includes any camera entry, so later size checks count it.
                itemList = newItemList
                it.setData(itemList)
                it.setOnItemClickListener(object : ImageSelectorAdapter.OnItemClickListener {

                    override fun onItemClick(view: View) {

                        if (recycleView == null) {
                            return
                        }

                        if (listener != null) {
                            // Assumes every clicked child's holder is an
                            // ImageSelectorBaseViewHolder; any other holder type would throw a
                            // ClassCastException.
                            val holderBase = recycleView!!.getChildViewHolder(view)
                                    as ImageSelectorBaseViewHolder

                            listener!!.onItemClick(holderBase.item, getCurrentTab())
                        }
                    }

                    override fun onCameraClick() {
                        listener?.onClear()
                    }
                })

                val layoutManager = GridLayoutManager(activity, spanCount)
                layoutManager.setOrientation(GridLayoutManager.VERTICAL)
                layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // A search item fills a whole row, for example 3 columns when spanCount is
                        // 3; every other item takes one column.
                        return if (getAdapter()!!.isSearchItem(position)) {
                            spanCount
                        } else {
                            1
                        }
                    }
                })
                recycleView?.layoutManager = layoutManager

                itemSpacing = resources.getDimensionPixelSize(
                    R.dimen.photo_gnicapSlatnoziroh_weivdirg_rotceles_egami)

                recycleView?.addItemDecoration(object : RecyclerView.ItemDecoration() {
                    override fun getItemOffsets(
                        outRect: Rect,
                        view: View,
                        parent: RecyclerView,
                        state: RecyclerView.State
                    ) {
                        // Only right and bottom offsets, so each cell has a gap after it and below
                        // it.
                        outRect.set(0, 0, itemSpacing, itemSpacing)
                    }
                })

                recycleView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)

                        // reached at the end
                        val hostActivity = this@ImageSelectorCardFragment.activity
                        // canScrollVertically(1) is false once the grid cannot move further down.
                        // The host is notified on every scroll-state change while the grid stays
                        // at the bottom, so the call can repeat.
                        if (!recyclerView.canScrollVertically(1)
                            && hostActivity is PhotoSelectorWithLayoutActivity) {
                            // recycleView scrolled to bottom
                            hostActivity.onScrolledToBottom()
                        }
                    }
                })
            }

        } else {

            // A new ArrayList means the adapter does not share the list object passed to setItems.
            val newItemList = ArrayList<ImageSelectorBaseViewHolder.ItemData>()
            newItemList.addAll(itemList)
            itemList = newItemList

            adapter!!.setData(itemList)
        }

        // The adapter is attached on the first pass; after that notifyDataSetChanged rebinds all
        // rows.
        if (recycleView?.getAdapter() == null) {
            recycleView?.setAdapter(adapter)
        } else {
            adapter?.notifyDataSetChanged()
        }

        updateEmptyState()
    }

    private fun updateEmptyState() {
        // The tab_all tab always shows the grid, even when it has no items.
        if (currentTab == "tab_all" || itemList.size > 0) {
            emptyView!!.visibility = View.GONE
            recycleView!!.visibility = View.VISIBLE
        } else {
            // Nothing to show in this tab, fill in the empty view for it
            if (currentTab == "tab_image") {
                emptyIcon!!.setText(R.string.photo_ytapme_otohp_tnofnoci)
                emptyTitle!!.setText(R.string.photo_eltit_ytpme_otohp_dirg)
                emptyDetail!!.setText(R.string.photo_tnetnoc_ytpme_otohp_dirg)
            } else if (currentTab == "tab_video") {
                emptyIcon!!.setText(R.string.photo_ytapme_oediv_tnofnoci)
                emptyTitle!!.setText(R.string.photo_eltit_ytpme_oediv_dirg)
                emptyDetail!!.setText(R.string.photo_tnetnoc_ytpme_oediv_dirg)
            } else if (currentTab == "tab_unsplash") {
                emptyIcon!!.setText(R.string.photo_ytapme_otohp_tnofnoci)
                emptyTitle!!.setText(R.string.photo_deliaf_daol_nommoc_duolc)
            }

            recycleView!!.visibility = View.GONE
            emptyView!!.visibility = View.VISIBLE
        }
    }

    private var adapter: ImageSelectorAdapter? = null

    fun getAdapter(): ImageSelectorAdapter? = adapter

    protected open fun createAdapter(): ImageSelectorAdapter {
        // Only tab_all gets the full-grid adapter, and it receives the activity as nullable; the
        // other tabs require a non-null activity via !!.
        return if (currentTab == "tab_all") {
            ImageSelectorGridFullAdapter(
                activity,
                currentTab,
                Glide.with(this),
                spanCount,
                layoutStyle
            )
        } else {
            ImageSelectorAdapter(
                activity!!,
                currentTab,
                Glide.with(this),
                spanCount,
                layoutStyle
            )
        }.apply {
            hideCamera = shouldHideCamera()
        }
    }

    /**
     * Always true, so the camera entry is never added through this default path.
     */
    private fun shouldHideCamera(): Boolean {
        return true
    }

    override fun onDetach() {
        // Cleared so isActive and updateAdapter stop touching views once the activity is gone.
        activity = null

        super.onDetach()
    }

    override fun onDestroyView() {

        recycleView?.let {
            it.setTouchListener(null)
            it.setAdapter(null)
            // Dropping the adapter makes the next onViewCreated rebuild it through updateAdapter
            // from the kept itemList.
            adapter = null
        }
        recycleView = null
        super.onDestroyView()
    }

    private var itemSpacing: Int = 0
    private var oopsMask: View? = null
    private var oopsMaskShown: Boolean = false

    fun setListener(listener: CardListener) {
        this.listener = listener
    }

    fun setTab(tab: String) {
        this.currentTab = tab
    }

    /**
     * Clears only the adapter's data; itemList and the empty-view state are left as they were.
     */
    fun clearData() {
        if (adapter != null) {
            adapter!!.clearDataByUser()
            adapter!!.notifyDataSetChanged()
        }
    }

    interface CardListener {
        /**
         * Called when a grid item is clicked.
         */
        fun onItemClick(item: ImageSelectorBaseViewHolder.ItemData, tab: String?)

        /**
         * Called when the camera entry is clicked.
         */
        fun onClear()
    }

    /**
     * On success, reads the duration for uri from VideoInfoCache and writes it, formatted, into
     * the holder's time label. Returning false in both callbacks leaves Glide to put the drawable
     * into the target, or to handle the failure, as usual.
     */
    class UrlTimeLoadListener(
        private val uri: String,
        private val viewHolder: RecyclerView.ViewHolder
    ): RequestListener<Drawable> {

        override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: Target<Drawable>,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            val cache = VideoInfoCache.getInfoCache()
            val durationStr = TimeFormatter.formatDuration(cache.getVideoInfo(uri).duration)
            val timeView = (viewHolder as ImageSelectorBaseViewHolder).timeView
            timeView.text = durationStr
            return false
        }

        override fun onLoadFailed(
            e: GlideException?,
            model: Any,
            target: Target<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            return false
        }
    }

    /**
     * Same duration handling as UrlTimeLoadListener, used for local video files.
     */
    class FileTimeLoadListener(
        private val uri: String,
        private val viewHolder: RecyclerView.ViewHolder
    ): RequestListener<Drawable> {

        override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: Target<Drawable>,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            val cache = VideoInfoCache.getInfoCache()
            val durationStr = TimeFormatter.formatDuration(cache.getVideoInfo(uri).duration)
            val timeView = (viewHolder as ImageSelectorBaseViewHolder).timeView
            timeView.text = durationStr
            return false
        }

        override fun onLoadFailed(
            e: GlideException?,
            model: Any,
            target: Target<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            return false
        }
    }

    private object NoOpClickListener: View.OnClickListener {
        override fun onClick(v: View?) {
        }
    }

    companion object {

        /**
         * Argument keys read in onCreate.
         */
        val layoutStyleKey = "layout_style"
        val rowItemCountKey = "row_item_count"

        private const val DEFAULT_LAYOUT_STYLE: Int = 0
        private const val LAYOUT_WITH_LAYOUT: Int = 1

        /**
         * Exposes the private style value to Java callers as a static method.
         */
        @JvmStatic
        fun getWithLayoutType(): Int = LAYOUT_WITH_LAYOUT
    }
}
