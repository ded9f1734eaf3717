/*
 * Builds a paged grid of background choices for the editor: built-in pattern tiles and archive
 * thumbnails are grouped into pages of up to ten items and shown in a ViewPager. The host calls
 * setOptions and setData before the view is created, because onCreateView reads infos,
 * targetPackage and initialPosition to build the pages. Two coroutines on the main thread read the
 * activity-scoped BgViewModel's channels. One applies picked items to the selected TextItem or to
 * the whole background through bgController. The other swaps a freshly loaded info into every page
 * of the same package.
 */
package com.bravonex.app.release

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bravonex.app.R
import com.bravonex.app.common.EditorConfig
import com.bravonex.app.release.model.BgDataItem
import com.bravonex.app.release.model.BgEvent
import com.bravonex.app.release.model.BgPageItem
import com.bravonex.app.release.model.BgViewModel
import com.bravonex.app.release.model.ItemKind
import com.bravonex.app.resources.background.BackgroundResourceHelper
import com.bravonex.app.resources.background.BackgroundResourceManager
import com.bravonex.app.resources.background.BeiJingResourcesInfo
import com.bravonex.baselib.common.BgItemRegistry
import com.bravonex.baselib.common.CommonBaseFragment
import com.bravonex.baselib.common.LocalBgItem
import com.bravonex.baselib.config.Logger
import com.bravonex.baselib.resources.ResourceStateUtils
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Implements CoroutineScope so that every launch here runs on Dispatchers.Main.immediate under
 * job, and cancelling job in onDestroy stops them all.
 */
class FragmentBgListSub : CommonBaseFragment(), CoroutineScope {
    companion object {
        const val TAG = "FragmentBgListSub"
    }

    private var editorActivity: EditorActivity? = null
    override fun onAttach(activity: Activity) {
        // The cast throws if the host is not an EditorActivity; the later !! uses rely on this
        // field being set before onCreate.
        editorActivity = activity as EditorActivity
        super.onAttach(activity)
    }

    private var showGalleryItem = false
    private var rightPanel: HorizontalScrollView? = null
    private var thumbnailHeight = 0
    private var screenWidth = 0
    private var thumbPanel: ViewGroup? = null
    private var currentInfo: BeiJingResourcesInfo? = null
    private var infos: ArrayList<BeiJingResourcesInfo>? = null
    /**
     * An index into the built pages, not into infos; onCreateView replaces it when targetPackage
     * matches a page.
     */
    private var initialPosition: Int = 0
    private var targetPackage: String? = null
    private var pagerAdapter: BgPagerAdapter? = null
    private var outerView: ViewGroup? = null

    private var viewModel: BgViewModel? = null

    /**
     * A SupervisorJob keeps one failing coroutine from cancelling the other channel loop.
     */
    private val job = SupervisorJob()
    private val dispatcherContext = Dispatchers.Main.immediate + job
    override val coroutineContext: CoroutineContext
        get() = dispatcherContext

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so the channels are shared with any other fragment of that
        // activity that asks for BgViewModel.
        viewModel = ViewModelProviders.of(editorActivity!!).get(BgViewModel::class.java)
        monitorItemClick()
        launch {
            monitorControlEvent()
        }
    }

    private suspend fun monitorControlEvent() {
        // Suspends for each event and ends only when the channel closes or the scope is cancelled;
        // with no view model it returns at once.
        for (event in viewModel?.eventChannel ?: return) {
            if (editorActivity == null) {
                return
            }
            when (event) {
                is BgEvent.ResourceLoaded -> {
                    // Before onCreateView has built the adapter, the event is skipped, not queued.
                    val maxIndexLoop = pagerAdapter?.count ?: continue
                    var adapterHandled = false
                    // The range includes count itself; getItemInfo returns null for that index, so
                    // that step is skipped.
                    for (index in 0..maxIndexLoop) {
                        val info = pagerAdapter?.getItemInfo(index) ?: continue
                        if (info.items.isEmpty()) {
                            continue
                        }
                        val packageName = info.remoteInfo?.packageName
                        // One package can fill several pages (25 thumbnails give pages of 10, 10
                        // and 5), so all of them are updated, but the pager jumps only to the
                        // first.
                        if (packageName == event.info.packageName) {
                            Logger.debug("monitorControlEvent found pkg ${event.info.packageName}, ${event.info.archivesPath}")
                            // Writing into the BgPageItem means pages whose fragment is not yet
                            // created still get the new info when getItem builds them later.
                            info.remoteInfo = event.info
                            pagerAdapter?.updatePageInfo(index, event.info)
                            if (!adapterHandled) {
                                adapterHandled = true
                                outerView?.findViewById<ViewPager>(R.id.viewPager)?.currentItem =
                                    index
                            }
                        }
                    }
                }
            }
        }
        Logger.debug("monitorControlEvent exit")
    }

    private fun monitorItemClick() {
        launch {
            for (pair in viewModel?.selectedChannel ?: return@launch) {
                if (editorActivity == null) {
                    return@launch
                }
                // Selections that arrive while the activity is processing are dropped, not
                // deferred.
                if (!editorActivity!!.isProcessing) {
                    onSelectBgItem(pair.first, pair.second)
                }
            }
        }
    }

    private var showNoneItem = true
    private var showPatternItem = true
    private var mode = FragmentBgList.MODE_BACKGROUND

    /**
     * Stored so that showBgPopup can pass the same flags on; mode decides whether a pick goes to
     * the selected text item or to the whole background.
     */
    fun setOptions(showNoneItem: Boolean, showPatternItem: Boolean, showGalleryItem: Boolean, mode: Int) {
        this.showNoneItem = showNoneItem
        this.showPatternItem = showPatternItem
        this.showGalleryItem = showGalleryItem
        this.mode = mode
    }

    fun setCurrentInfo(info: BeiJingResourcesInfo?) {
        currentInfo = info
    }

    /**
     * Must be called before onCreateView, which is the only place these values are read.
     */
    fun setData(infos: ArrayList<BeiJingResourcesInfo>, initialPosition: Int, targetPackage: String?) {
        this.infos = infos
        this.targetPackage = targetPackage
        this.initialPosition = initialPosition
    }

    fun getCurrentMode(): Int {
        return mode
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.photo_bus_tsil_gb_tnemgarf, null)
        // A pattern index of 0 later makes the up button open FragmentBorder; for the listed edit
        // modes it is forced to 2 instead.
        pattenIndex = ImageContainer.getInstance().pattenIndex
        if (pattenIndex == 0) {
            val editMode = EditorConfig.editMode
            if (editMode == 1 ||
                editMode == 4 ||
                editMode == 6 ||
                editMode == 20
            ) {
                pattenIndex = 2
            }
        }

        rightPanel = view.findViewById(R.id.cb_right_panel) as HorizontalScrollView
        thumbPanel = view.findViewById(R.id.bgthumb_panel) as ViewGroup
        thumbnailHeight = resources.getDimension(R.dimen.photo_meti_gb_lianbmuht_dirg).toInt()
        screenWidth = resources.displayMetrics.widthPixels

        val btn = view.findViewById<View>(R.id.btn_up)
        btn.setOnClickListener {
            showBgPopup()
        }

        val pages = ArrayList<BgPageItem>()
        // Shared across infos but flushed at each info's last item, so a page never mixes items of
        // two packages.
        var dataItems = ArrayList<BgDataItem>()
        for (item in infos ?: arrayListOf()) {
            var localItems: Array<LocalBgItem>? = null
            // These two package names use built-in grids and also overwrite pattenIndex, so the
            // last built-in info decides the value showBgPopup later sees.
            if (item.packageName == "bg_p1") {
                localItems = BgItemRegistry.getBasicGridItems()
                pattenIndex = 2
            } else if (item.packageName == "bg_p2") {
                localItems = BgItemRegistry.getShapeGridItems()
                pattenIndex = 3
            }

            if (localItems != null) {
                var pos = 0
                for (localItem in localItems) {
                    // Header items carry no image path; the pattern index and grid position are
                    // what onSelectBgItem applies.
                    dataItems.add(
                        BgDataItem(
                            "",
                            ItemKind.HeaderKind.code,
                            pattenIndex,
                            pos,
                            thumbnailId = localItem!!.thumbId
                        )
                    )
                    // 每页最多10个
                    if (dataItems.size > 0 && dataItems.size % 10 == 0) {
                        pages.add(BgPageItem(dataItems, item, null))
                        dataItems = ArrayList()
                    } else if (dataItems.size > 0 && pos == localItems.size - 1) {
                        pages.add(BgPageItem(dataItems, item, null))
                        dataItems = ArrayList()
                    }
                    pos++
                }
            } else {
                // 背景列表
                val fileNames = item.archivesContent
                // The path has no separator between archivesPath and "thumbnail", so archivesPath
                // is expected to name the directory without a trailing slash.
                var basePath = "${item.archivesPath}/thumbnail/"
                var pos = 0
                for (fileName in fileNames) {
                    var thumbPath = "$basePath$fileName"
                    if (!File(basePath).exists()) {
                        // When the thumbnail folder is absent, the preview URL at the same
                        // position is used, or an empty path if that list is shorter.
                        thumbPath = item.previewUrl?.getOrNull(pos) ?: ""
                    }
                    dataItems.add(
                        BgDataItem(
                            thumbPath,
                            ItemKind.ContentKind.code,
                            realBgPath = fileName
                        )
                    )

                    if (dataItems.size > 0 && dataItems.size % 10 == 0) {
                        pages.add(BgPageItem(dataItems, item, null))
                        dataItems = ArrayList()
                    } else if (dataItems.size > 0 && pos == fileNames.size - 1) {
                        pages.add(BgPageItem(dataItems, item, null))
                        dataItems = ArrayList()
                    }
                    pos++
                }
            }

        }
        // 找到目标包名对应的index
        targetPackage?.let {
            // Picks the first page of the target package, since a package may span several pages.
            for ((index, pageInfo) in pages.withIndex()) {
                if (pageInfo.remoteInfo?.packageName == it) {
                    initialPosition = index
                    break
                }
            }
        }

        // Built with childFragmentManager so the page fragments belong to this fragment rather
        // than to the activity.
        pagerAdapter = BgPagerAdapter(pages, childFragmentManager)
        view.findViewById<ViewPager>(R.id.viewPager).adapter = pagerAdapter
        view.findViewById<ViewPager>(R.id.viewPager)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                // Publishes the page's items to the view model and refreshes its fragment; getItem
                // creates that fragment if it is not cached.
                override fun onPageSelected(position: Int) {
                    pages.getOrNull(position)?.let {
                        viewModel?.pageItemsChannel?.offer(it)
                    }
                    val item = pagerAdapter?.getItem(position)
                    if (item is FragmentBgItemPage) {
                        item.refresh()
                    }
                }
            })
        // Page 0 is the ViewPager default, so only a nonzero position inside the page range is
        // applied; anything else is ignored.
        if (initialPosition != 0
            && initialPosition < pages.size
        ) {
            view.findViewById<ViewPager>(R.id.viewPager).currentItem = initialPosition
        }
        pagerAdapter?.notifyDataSetChanged()

        outerView = view as ViewGroup
        return view
    }

    /**
     * Overwritten in onCreateView; 0 routes the up button to FragmentBorder instead of the
     * background list.
     */
    private var pattenIndex = 2

    private fun onSelectBgItem(
            item: BgDataItem,
            info: BeiJingResourcesInfo?
    ) {
        if (editorActivity == null) {
            return
        }
        // With a null info nothing is applied.
        info?.apply {
            Logger.debug("onSelectBgItem apply bg $item")
            if (item.type == ItemKind.HeaderKind.code) {
                // In text mode the pattern goes only to a selected TextItem, and bgType 1 turns
                // tiling on while any other value turns it off.
                if (mode == FragmentBgList.MODE_TEXT) {
                    val textItem = editorActivity!!.getPhotoView()?.selectedItem
                    if (textItem != null && textItem is TextItem) {
                        textItem.setPatternBg(item.pattenIndex, item.position)
                        if (bgType != 1) {
                            textItem.isTiledBg = false
                        } else {
                            textItem.isTiledBg = true
                        }
                        textItem.updateBackground()
                        editorActivity!!.getPhotoView()?.invalidate()
                    }
                } else {
                    // Outside text mode a pattern index of 0 or less applies nothing.
                    if (item.pattenIndex > 0) {
                        editorActivity!!.bgController.applyBgPattern(item.pattenIndex, item.position)
                    }
                }
            } else if (item.type == ItemKind.ContentKind.code) {
                // A resource missing from the local list is handed to remoteChannel; this method
                // does not re-apply the pick once it has loaded.
                if (!isResourceDownloaded(this)) {
                    viewModel?.remoteChannel?.offer(this)
                    return
                }
                if (mode == FragmentBgList.MODE_TEXT) {
                    val textItem = editorActivity!!.getPhotoView()?.selectedItem
                    if (textItem != null && textItem is TextItem) {
                        textItem.setImageBg(item.imagePath, bgType, valueType, product_id)
                        textItem.updateBackground()
                        editorActivity!!.getPhotoView()?.invalidate()
                    }
                } else {
                    // 刷新商品信息
                    try {
                        // A non-numeric id throws here; the error is only printed, and the image
                        // below is still applied.
                        val realid = id.toInt()
                        ImageContainer.getInstance().backgroundId = realid
                        ImageContainer.getInstance().setIsPaidBackground(
                                ResourceStateUtils.isProductType(this))
                    } catch (th: Throwable) {
                        th.printStackTrace()
                    }
                    // The prefix and file name are joined with no separator, so archivesPath or
                    // the package directory must end with a slash.
                    val realBgPath = "${archivesPath ?: BackgroundResourceHelper.getPackageDir(packageName)}${item.realBgPath}"
                    editorActivity!!.bgController.applyBgImage(realBgPath, bgType)
                }
            }

        }
    }

    /**
     * 背景资源是否已在本地资源列表中
     */
    private fun isResourceDownloaded(info: BeiJingResourcesInfo): Boolean {
        // Relies on contains, so the match follows BeiJingResourcesInfo's equality; a null list
        // counts as not downloaded.
        val list = BackgroundResourceManager.getInstance().getItems()
        return (list != null && list.contains(info))
    }

    private fun showBgPopup() {
        // Uses the pattenIndex left by onCreateView, so this is only meaningful once the view has
        // been created.
        if (pattenIndex == 0) {
            if (!editorActivity!!.isFragmentShown("FragmentBorder")) {
                editorActivity!!.closeFragment(editorActivity!!.currentFragment)
                val fragmentBorder = FragmentBorder()
                editorActivity!!.showFragment(R.id.fragment_popup, fragmentBorder, "FragmentBorder")
            }

        } else {
            // Acts as a toggle: a second press closes the list, otherwise the current fragment is
            // replaced by a new list.
            if (editorActivity!!.isFragmentShown(FragmentBgList.TAG)) {
                editorActivity!!.closeFragment(TAG)
            } else {
                editorActivity!!.closeFragment(editorActivity!!.currentFragment)
                val fragmentBgList = FragmentBgList()
                // Hands on the options given through setOptions, so the popup opens with the same
                // item flags and mode.
                fragmentBgList.configure(showNoneItem, showPatternItem, showGalleryItem, mode)
                editorActivity!!.showFragment(R.id.fragment_popup, fragmentBgList, FragmentBgList.TAG)
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling job ends both channel loops, so no event is handled after destruction.
        job.cancel()
        EditorConfig.setSourceTag(null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    class BgPagerAdapter(private val items: ArrayList<BgPageItem>,
            fragmentManager: FragmentManager
    ) :
        FragmentStatePagerAdapter(fragmentManager) {
        /**
         * Caches each page fragment by position so that getItem returns the same instance and
         * updatePageInfo can reach it.
         */
        val pages = HashMap<Int, FragmentBgItemPage>()
        override fun getItem(position: Int): Fragment {
            if (!pages.contains(position)) {
                pages[position] = FragmentBgItemPage.newInstance(items[position], position)
            }
            return pages[position]!!
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun getItemPosition(`object`: Any): Int {
            // Reporting every page as changed makes notifyDataSetChanged have the ViewPager
            // re-query its pages instead of keeping old positions.
            return PagerAdapter.POSITION_NONE
        }

        fun getItemInfo(position: Int): BgPageItem? {
            return items.getOrNull(position)
        }

        fun updatePageInfo(position: Int, info: BeiJingResourcesInfo) {
            // Only pages already created are told; others read the updated BgPageItem when first
            // built.
            if (pages.contains(position)) {
                pages[position]?.updateInfo(info)
            }
        }
    }

}
