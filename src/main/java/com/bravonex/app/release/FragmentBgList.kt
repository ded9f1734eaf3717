/*
 * Shows a horizontal strip of background choices in the photo editor: a none toggle, a gallery
 * picker, a color folder and downloadable background resources. The fragment is its own coroutine
 * scope on the main thread. onCreate starts loops that listen to channels on activity-scoped view
 * models, and each resume shows default rows plus a loading row before posting a reload request.
 * That request fetches the resource list, waits for a purchase state and rebuilds the rows and the
 * package-to-position map. Row clicks pass from the holders through the adapter to onItemClick,
 * which opens panels, the store or a detail dialog on the hosting EditorActivity.
 */
package com.bravonex.app.release

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bravonex.app.R
import com.bravonex.app.common.Resources as AppResources
import com.bravonex.app.usage.BgCountCache
import com.bravonex.app.coroutines.suspendAsync
import com.bravonex.app.iab.IabUtils
import com.bravonex.app.iab.PremiumService
import com.bravonex.app.iab.PurchaseState
import com.bravonex.app.release.model.BgEvent
import com.bravonex.app.release.model.BgViewModel
import com.bravonex.app.release.viewmodel.BackgroundViewModel
import com.bravonex.app.resources.PurchaseStatusLiveData
import com.bravonex.app.resources.ResourceUtils
import com.bravonex.app.resources.background.BackgroundResourceList
import com.bravonex.app.resources.background.BackgroundResourceManager
import com.bravonex.app.resources.background.BeiJingResourcesInfo
import com.bravonex.app.store.ui.BaseDetailDialog
import com.bravonex.app.store.ui.DetailPreviewDlgFragment
import com.bravonex.app.store.ui.adapter.BaseResourcesAdapter
import com.bravonex.baselib.common.CommonBaseFragment
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.config.Logger
import com.bravonex.baselib.dpToPx
import com.bravonex.baselib.drawable.PlaceholderDrawables
import com.bravonex.baselib.stat.event.LockStateMapper
import com.bravonex.baselib.network.NetworkUtils
import com.bravonex.baselib.resources.BaseResourcesInfo
import com.bravonex.baselib.resources.ResourceStateUtils
import com.bravonex.baselib.resources.ResultCallback
import com.bravonex.baselib.view.IconFontTextView
import com.bravonex.util.holder.InstanceHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.util.LinkedList
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

/**
 * Also acts as the item-click target for BgListAdapter. Its coroutines use the lifecycle of job,
 * so every loop started here ends in onDestroy.
 */
class FragmentBgList : CommonBaseFragment(), BgListItems.OnBgItemClickListener, CoroutineScope {
    /**
     * Set in onAttach only when the host is an EditorActivity. Every panel, store and photo-view
     * action returns early while it is null.
     */
    private var editorActivity: EditorActivity? = null
    /**
     * Set through configure and passed on to the sub panel. buildDefaultItems reads only
     * showNoneItem and showGalleryItem, while setDownloadList adds the none and gallery rows
     * whatever these hold.
     */
    private var showNoneItem = false
    private var showPatternItem = false
    private var showGalleryItem = false
    /**
     * Text-mode toggle memory: savedTextIndex holds the selected text item's background index from
     * the last time the none row cleared it, and hasSavedTextState tells whether there is anything
     * to restore.
     */
    private var hasSavedTextState = false
    private var savedTextIndex = 0
    /**
     * Square side in pixels for every row, set to 50 dp in onCreateView. The holders and the
     * loading bar height derive from it.
     */
    private var thumbSize = 0
    private var rootLayout: ViewGroup? = null
    private var headerView: View? = null
    /**
     * Last list passed to addResourceItems. openSubPanel and findBgByPackage search it, so both
     * find nothing until a fetch has finished.
     */
    private var bgResources: BackgroundResourceList? = null
    /**
     * The resources of type 2 from the latest fetch. They feed the preview list inside the detail
     * dialog.
     */
    private val premiumBgList: MutableList<BeiJingResourcesInfo> = mutableListOf()
    /**
     * Downloaded resources. getDownloadListAsync fills it from the IO thread, and ThumbHolder
     * falls back to the manager's items when a bind happens first.
     */
    private var downloadList: List<BeiJingResourcesInfo>? = null

    /**
     * Written by LiveData observers and by fetchBgResourceListAsync. ThumbHolder reads it when it
     * works out lock state.
     */
    @Volatile
    private var iabResult: PurchaseState? = null
    private var bgListView: RecyclerView? = null
    /**
     * Backing list shared by reference with each new BgListAdapter, so clearing it empties
     * whatever adapter is attached until a new one is set.
     */
    private val bgItems: MutableList<BgListItems.BgListItem> = mutableListOf()
    private var bgAdapter: FragmentBgList.BgListAdapter? = null
    /**
     * Both models come from the activity's ViewModelProvider, so other fragments of the same
     * activity share these instances and their channels.
     */
    private var bgListViewModel: BackgroundViewModel? = null
    private var bgViewModel: BgViewModel? = null
    private var downloadHelper: InstanceHolder? = null

    /**
     * Cancelled in onDestroy, which stops every coroutine launched through coroutineContext.
     */
    private val job = Job()
    override val coroutineContext: CoroutineContext = Dispatchers.Main.immediate + job

    // Only the latest reload request is kept
    private val pageChannel = Channel<Int>(Channel.CONFLATED)

    private var mode = MODE_BACKGROUND
    /**
     * Maps a package name to its row index. Only resource rows (type 4) get an entry, so the map
     * stays empty while only default rows are shown.
     */
    private val packagePositions = mutableMapOf<String, Int>()

    /**
     * Package to open once the next resource list has been built. The dialog sets it, and
     * addResourceItems uses it and clears it.
     */
    private var pendingPackage = ""

    /**
     * Returns the manager's downloaded items. The first time, it checks each item's stored archive
     * state against ResourceUtils.confirmArchiveValid and deletes the items that differ. Runs on
     * the IO dispatcher through getDownloadListAsync.
     */
    private fun loadDownloadedBgs(): LinkedList<BeiJingResourcesInfo>? {
        val cached = BackgroundResourceManager.getInstance().getItems()
        // An empty list needs no disk check and is returned without marking the manager as loaded.
        if (cached != null && cached.size == 0) return cached
        // Once marked loaded, later calls skip the per-item disk checks.
        if (BackgroundResourceManager.getInstance().isLoaded) return cached

        var valid = true
        val invalid = mutableListOf<BeiJingResourcesInfo>()

        if (cached != null && cached.size == 0) return cached
        if (cached != null) {
            for (item in cached) {
                // Compares each stored state with a fresh check on disk. A null list skips the
                // loop and only marks the manager as loaded.
                val diskState = ResourceUtils.confirmArchiveValid(item, false)
                if (item.archieveState != diskState) {
                    invalid.add(item)
                    valid = false
                    continue
                }
            }
        }
        // Mismatched items are deleted after the loop, so the list is not changed while it is
        // iterated. They stay in the returned list unless deleteResource takes them out of the
        // manager's list too.
        if (!valid) {
            for (item in invalid) {
                ResourceUtils.deleteResource(item)
            }
            invalid.clear()
        }
        // Marks the manager so the checks above do not run again.
        BackgroundResourceManager.getInstance().markLoaded()
        return cached
    }

    /**
     * Runs the disk check off the main thread and stores the result back on the caller's
     * dispatcher, which is the main thread when launched from onCreate.
     */
    suspend fun getDownloadListAsync() {
        downloadList = async(Dispatchers.IO) { loadDownloadedBgs() }.await()
    }

    /**
     * onAttach runs before onCreate, so both view models exist when onCreate starts the channel
     * loops. If the host is not a FragmentActivity they stay null, and those loops return at once.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        if (activity is FragmentActivity) {
            bgListViewModel = ViewModelProvider(activity).get(BackgroundViewModel::class.java)
            bgViewModel = ViewModelProvider(activity).get(BgViewModel::class.java)
        }
        if (activity is EditorActivity) {
            editorActivity = activity
        }
    }

    /**
     * With Dispatchers.Main.immediate each launch runs on the spot until it first suspends. The
     * loops then keep listening for the life of the fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        observeIabResult()
        launch { getDownloadListAsync() }
        launchMonitors()
        launch { monitorEvents() }
        launch { monitorPageChanged() }
    }

    /**
     * For each page item from the shared view model, looks up the row of its package and moves the
     * selection highlight there. Items with no remote info or an unknown package are skipped.
     */
    private suspend fun monitorPageChanged() {
        for (pageItem in bgViewModel?.pageItemsChannel ?: return) {
            val remoteInfo = pageItem.remoteInfo ?: continue
            val position = packagePositions[remoteInfo.packageName] ?: continue
            // Notifies the old row, then the new one, so both redraw their selection state.
            // Example: selectedPosition 3, target 5 gives redraws of rows 3 and 5, with 5
            // selected.
            bgAdapter?.let {
                bgListView?.scrollToPosition(position)
                it.notifyItemChanged(it.selectedPosition)
                it.selectedPosition = position
                it.notifyItemChanged(it.selectedPosition)
            }
        }
    }

    /**
     * Each value from the view model's pageChannel is treated as a color index and applied to the
     * photo.
     */
    private suspend fun monitorEvents() {
        for (color in bgViewModel?.pageChannel ?: return) {
            applyColorIndex(color)
        }
    }

    /**
     * Keeps iabResult current for as long as this fragment's lifecycle is active.
     */
    private fun observeIabResult() {
        PurchaseStatusLiveData.getInstance().observe(this, Observer<PurchaseState> { state -> iabResult = state })
    }

    /**
     * The first loop reloads the list for each request taken from the conflated pageChannel. The
     * value in the request is not read. The second loop runs checkAccess for each resource sent on
     * the view model's remoteChannel.
     */
    private fun launchMonitors() {
        // Every reload request fetches the resource list again
        launch {
            for (request in pageChannel) {
                this@FragmentBgList.fetchBgResourceListAsync()
            }
        }
        launch {
            val channel = bgViewModel?.remoteChannel ?: return@launch
            for (remote in channel) {
                this@FragmentBgList.checkAccess(remote)
            }
        }
    }

    /**
     * Must be called before the list is built and before panels open, because buildDefaultItems,
     * openSubPanel and the holders read these values.
     */
    fun configure(showNoneItem: Boolean, showPatternItem: Boolean, showGalleryItem: Boolean, mode: Int) {
        this.showNoneItem = showNoneItem
        this.showPatternItem = showPatternItem
        this.showGalleryItem = showGalleryItem
        this.mode = mode
    }

    /**
     * Builds the horizontal list and the store button. Rows are filled later by onResume.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With a null root, LayoutInflater ignores the attach flag and just returns the inflated
        // layout.
        val root = inflater.inflate(R.layout.photo_tsil_gb_tnemgarf, null as ViewGroup?, true) as ViewGroup
        this.rootLayout = root
        this.bgListView = root.findViewById<RecyclerView>(R.id.cb_right_panel_1)
        val manager: RecyclerView.LayoutManager =
            LinearLayoutManager(this.activity, RecyclerView.HORIZONTAL, false)
        this.bgListView!!.layoutManager = manager
        // 50 dp becomes 150 px on a screen with density 3.
        this.thumbSize = 50.dpToPx()
        this.addNoneItemView()

        // The store button does nothing when the host is not an EditorActivity.
        root.findViewById<IconFontTextView>(R.id.goToStore).setOnClickListener {
            editorActivity?.let {
                it.openStore(3, 2, true)
            }
        }

        return root
    }

    /**
     * Adds the header view at index 0 of the root layout and labels it from resources. The
     * header's clicks go to PlaceholderClickListener.
     */
    private fun addNoneItemView() {
        val header = headerView ?: return
        val inflater = LayoutInflater.from(this.activity as Context)
        this.headerView =
            inflater.inflate(R.layout.photo_txet_meti_redlof_gb_lianbmuht, (null as ViewGroup?), false)
        this.headerView?.layoutParams = ViewGroup.LayoutParams(this.thumbSize, this.thumbSize)
        headerView?.findViewById<View>(R.id.bgthumbText)?.visibility = View.GONE
        headerView?.findViewById<ViewGroup>(R.id.bgthumb_iconfont)
        header.visibility = View.VISIBLE
        header.tag = TAG_NONE
        header.setOnClickListener(PlaceholderClickListener(header, this))
        header.findViewById<TextView>(R.id.bgthumb_iconfont_tv).setText(R.string.photo_erom_erots_tnofnoci)
        header.setBackgroundResource(0)
        this.rootLayout?.addView(
            this.headerView,
            0
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Queues a resource row (type 4). Type 2 resources are dropped while no network is available.
     */
    private fun addBgItem(info: BeiJingResourcesInfo) {
        if (!NetworkUtils.isNetworkAvailable() && info.type == 2) return
        val item = BgListItems.BgListItem()
        item.type = 4
        item.info = info
        bgItems.add(item)
    }

    /**
     * Rebuilds on every resume, so the strip shows default rows at once and is then refreshed with
     * current download state.
     */
    override fun onResume() {
        super.onResume()
        this.rebuildBgList()
    }

    /**
     * Shows default rows with a loading row, then asks for a reload. Repeated calls merge in the
     * conflated pageChannel, so one fetch can serve several requests.
     */
    private fun rebuildBgList() {
        this.buildDefaultItems()
        this.setupAdapter()
        launch {
            pageChannel.offer(10)
        }
    }

    /**
     * Turns the manager's callback-based fetch into a Deferred. The fetch arguments are passed to
     * BackgroundResourceManager as they stand.
     */
    suspend fun requestBgListAsync(): Deferred<BackgroundResourceList> {
        return suspendAsync(Dispatchers.IO) { _, cont: Continuation<BackgroundResourceList> ->
            BackgroundResourceManager.getInstance().fetchBackgrounds(
                3,
                0,
                20,
                true,
                object : ResultCallback<BackgroundResourceList> {
                    override fun onResult(t: BackgroundResourceList) {
                        cont.resume(t)
                    }
                }
            )
        }
    }

    /**
     * Gives the next purchase state delivered to a new observer on owner. The observer removes
     * itself after it has resumed the continuation.
     */
    suspend fun waitIABResultAsync(owner: LifecycleOwner): Deferred<PurchaseState?> {
        return suspendAsync(Dispatchers.IO) { _, cont: Continuation<PurchaseState?> ->
            var observer: Observer<PurchaseState>? = null
            // The observer is declared before it is assigned so the removal code inside it can
            // refer to it.
            observer = Observer { state ->
                iabResult = state
                // Wraps resume so a failure there does not stop the observer from being removed.
                try {
                    cont.resume(iabResult)
                } catch (e: Exception) {
                }
                // The first result is enough, stop observing
                launch(this@FragmentBgList.coroutineContext) {
                    if (observer != null) {
                        PurchaseStatusLiveData.getInstance().removeObserver(observer!!)
                    }
                }
            }
            // LiveData observers must be added on the main thread, so registration is moved from
            // the IO block onto the fragment's main context.
            launch(this@FragmentBgList.coroutineContext) {
                try {
                    PurchaseStatusLiveData.getInstance().observe(owner, observer!!)
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Takes the list cached in the view model if there is one, otherwise fetches it. It then
     * stores the list, waits for a purchase state, collects the premium subset and rebuilds all
     * rows.
     */
    suspend fun fetchBgResourceListAsync() {
        // A null cache makes the code fetch again. onResourceDownloaded clears the cache for this
        // reason.
        val bgRes = bgListViewModel?.getBackground() ?: requestBgListAsync().await()
        this@FragmentBgList.bgListViewModel?.setBackground(bgRes)
        // The ThumbHolder lock checks use this purchase state when the new adapter binds.
        iabResult = waitIABResultAsync(this@FragmentBgList).await()

        bgRes?.apply {
            premiumBgList.clear()
            for (resource in this) {
                if (resource.type == 2) {
                    premiumBgList.add(resource)
                }
            }
            setDownloadList(this)
        }
    }

    /**
     * Rebuilds rows in this order: none, gallery, folder, then resources. With two resources the
     * rows are 0 none, 1 gallery, 2 folder, 3 and 4 resources, and packagePositions maps their
     * packages to 3 and 4.
     */
    private fun setDownloadList(resourceList: BackgroundResourceList) {
        bgItems.clear()
        packagePositions.clear()
        this.addNoneItem()
        this.addGalleryItem()
        this.addResourceItems(resourceList)
        this.indexPackagePositions()
        val context: Context = this.bgListView!!.context
        // A fresh adapter starts with selectedPosition -1, so no row is highlighted after a
        // reload.
        this.bgAdapter = BgListAdapter(context, this.bgItems)
        this.bgAdapter!!.setItemClickListener(this)
        this.bgListView!!.adapter = this.bgAdapter
    }

    /**
     * Placeholder rows shown until the fetch completes. The loading row has type 2 and no info.
     */
    private fun buildDefaultItems() {
        bgItems.clear()
        packagePositions.clear()
        if (showNoneItem) addNoneItem()
        if (showGalleryItem) addGalleryItem()
        val loadingItem = BgListItems.BgListItem()
        loadingItem.type = 2
        bgItems.add(loadingItem)
    }

    /**
     * Records each resource row's index by package name. A later duplicate package overwrites the
     * earlier index.
     */
    private fun indexPackagePositions() {
        var index = 0
        for (item in bgItems) {
            if (item.type == 4) {
                packagePositions[item.info!!.packageName] = index
            }
            index++
        }
    }

    /**
     * Sets a new adapter over the current rows. It returns without change if the fragment has no
     * context or the list view is not created yet.
     */
    private fun setupAdapter() {
        val context = this.context ?: return
        this.indexPackagePositions()
        val listView = this.bgListView ?: return
        bgAdapter = BgListAdapter(context, this.bgItems)
        bgAdapter!!.setItemClickListener(this)
        listView.adapter = this.bgAdapter
        // Decorations add up, so the count check stops each resume from adding another 4 dp gap.
        if (listView.itemDecorationCount == 0) listView.addItemDecoration(SpacingDecoration(context)) // rebuilt on each resume
    }

    private fun addNoneItem() {
        val item = BgListItems.BgListItem()
        item.type = 0
        bgItems.add(item)
    }

    private fun addGalleryItem() {
        val item = BgListItems.BgListItem()
        item.type = 1
        bgItems.add(item)
    }

    /**
     * Adds the folder row and the resource rows, and records type 2 ids in the shared selectedIds.
     * After that it may open a sub panel for a chosen package.
     */
    private fun addResourceItems(resourceList: BackgroundResourceList?) {
        // Skipped when the fragment is detached. Then the rows built by setDownloadList keep only
        // the none and gallery rows.
        if (!this.isAdded) return
        this.bgResources = resourceList
        val folderItem = BgListItems.BgListItem()
        folderItem.type = 3
        bgItems.add(folderItem)
        if (resourceList != null) {
            var foundInstalled = false
            for (info in resourceList) {
                if (!foundInstalled && info.archieveState == 3) {
                    foundInstalled = true
                }
                this.addBgItem(info)
                // Wrapping both sides in commas makes the match exact. Example: selectedIds
                // ",5,12" becomes ",5,12," to check, so id "1" is not found and is appended as
                // ",1", while id "12" is found and skipped.
                if (info.type == 2 && !(selectedIds + ",").contains("," + info.id + ",")) {
                    selectedIds += ("," + info.id)
                }
            }
        }
        // A store display name set in AppResources is used before pendingPackage. In that case
        // pendingPackage is kept for a later build.
        if (!TextUtils.isEmpty(AppResources.getDisplyStoreInfoName())) {
            selectPackage(AppResources.getDisplyStoreInfoName())
        } else if (this.pendingPackage.isNotEmpty()) {
            selectPackage(pendingPackage)
            pendingPackage = ""
        }
    }

    /**
     * Opens the sub panel for the package named. It does nothing without an EditorActivity or when
     * a sub panel is already showing. An unknown package opens the panel with null info.
     */
    private fun selectPackage(packageName: String) {
        val editAct = this.editorActivity ?: return
        if (editAct.isFragmentShowing(FragmentBgListSub.TAG)) return
        val info: BeiJingResourcesInfo? = findBgByPackage(packageName)
        this.openSubPanel(info)
    }

    /**
     * Handles a click by row type: 0 toggles the background or the text background, 1 opens the
     * image picker, 3 opens the color panel, 5 opens the store, and any other type is treated as a
     * resource.
     */
    override fun onItemClick(view: View, item: BgListItems.BgListItem?) {
        val activity = this.editorActivity ?: return
        // A null item, such as one from an invalid adapter position or from the header listener,
        // is ignored.
        val clicked = item ?: return
        // Clicks are dropped while the editor is busy processing.
        if (activity.isProcessing) return
        when (clicked.type) {
            0 -> {
                if (this.mode == MODE_TEXT) {
                    val photoView = activity.getPhotoView()
                    val selectedItem = photoView.selectedItem
                    if (selectedItem != null && selectedItem is TextItem) {
                        // In text mode the none item toggles the text background. When the text
                        // background is off, the saved index is restored, if one was saved.
                        // Otherwise the current index is saved and the background cleared.
                        if (selectedItem.backgroundEnabled == 0) {
                            if (hasSavedTextState) {
                                selectedItem.setBgIndex(savedTextIndex)
                                selectedItem.applyBgIndex()
                            }
                        } else {
                            savedTextIndex = selectedItem.bgIndex
                            selectedItem.clearBg()
                            selectedItem.bgBitmap = null
                            hasSavedTextState = true
                        }

                        bgAdapter?.notifyDataSetChanged()
                        photoView.invalidate()
                    }
                } else {
                    // Background-mode toggle. When no background is set, it is turned back on.
                    // Otherwise the container's background id is reset to 1 before the none state
                    // is turned on.
                    val instance = ImageContainer.getInstance()
                    if (instance.isNoBg()) {
                        activity.bgController.setNoBackground(false)
                    } else {
                        val container = ImageContainer.getInstance()
                        container.setBackgroundId(1)
                        activity.bgController.setNoBackground(true)
                    }

                    bgAdapter?.notifyDataSetChanged()
                }
            }
            // The color and sub panels are closed so they do not stay over the picker.
            1 -> {
                activity.openImagePicker(this.mode == MODE_TEXT, this.mode)

                if (activity.isFragmentShowing(FragmentBgColor.TAG)) {
                    activity.removeFragment(FragmentBgColor.TAG)
                }

                if (activity.isFragmentShowing(FragmentBgListSub.TAG)) {
                    activity.removeFragment(FragmentBgListSub.TAG)
                }
            }
            // Opens the color panel in place of the current panel. Nothing happens if the color
            // panel is already showing.
            3 -> {
                if (!activity.isFragmentShowing(FragmentBgColor.TAG)) {
                    activity.removeFragment(activity.currentPanelTag)
                    val colorFragment = ColorMainFragment()
                    colorFragment.setMode(this.mode)
                    activity.showFragment(R.id.fragment_popup2, colorFragment, FragmentBgColor.TAG)
                }
            }
            5 -> activity.openStore(3, 2, true)
            else -> {
                // The loading row has no info, so clicking it returns here.
                val info = clicked.info ?: return
                this.checkAccess(info)
                val current = this.editorActivity ?: return
                // When the sub panel is already open, the resource is sent to it through
                // eventChannel and no second panel is created. checkAccess runs before this and
                // its result is not used.
                if (current.isFragmentShowing(FragmentBgListSub.TAG)) {
                    bgViewModel?.eventChannel?.offer(BgEvent.ResourceLoaded(-1, info))
                } else {
                    this.openSubPanel(info)
                }
            }
        }
    }

    /**
     * Dismisses the detail dialog only while the host activity is alive and the dialog is visible.
     * Exceptions from dismissing are swallowed.
     */
    private fun closeDetailDialog(dialog: DetailPreviewDlgFragment?) {
        try {
            if (this.editorActivity == null || this.editorActivity!!.isFinishing) return
            if (dialog != null && dialog.isVisible) {
                dialog.dismiss()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Returns true with no dialog for bg_p1, bg_p2 and downloaded resources. Otherwise it shows
     * the detail dialog when the archive state is 2 or the network is connected, shows the
     * no-network dialog when neither holds, and returns false.
     */
    private fun checkAccess(info: BeiJingResourcesInfo): Boolean {
        if (!("bg_p1" == info.packageName || "bg_p2" == info.packageName || this.isInDownloadList(info))) {
            if (info.archieveState == 2 || NetworkUtils.isNetworkConnected(
                    this.activity as Context?
                )
            ) {
                // The dialog's preview list is the premium subset from the latest fetch, and it is
                // empty before any fetch.
                val previewList = BaseResourcesAdapter<BeiJingResourcesInfo>(this.context)
                previewList.addItems(premiumBgList)
                // dialog is declared before the listener is built so the listener can close it.
                // The listener reads it only on a later click, by which time it has been assigned.
                var dialog: DetailPreviewDlgFragment? = null
                val baseInfo = info as BaseResourcesInfo
                dialog = DetailPreviewDlgFragment.newInstance(
                    baseInfo,
                    LockStateMapper.lockStateOf(baseInfo),
                    3,
                    previewList,
                    downloadHelper,
                    object : BaseDetailDialog.ResourceListener<BaseResourcesInfo> {
                        // Closes the panels that show older data, records the package and
                        // rebuilds. The rebuild's fetch then opens the sub panel for that package
                        // through addResourceItems.
                        override fun onResourceClick(resourcesInfo: BaseResourcesInfo?) {
                            Logger.debug("onDownloadedBtnClicked")
                            if (resourcesInfo != null) {
                                // The dialog closes itself only when the clicked resource is
                                // already downloaded.
                                if (resourcesInfo is BeiJingResourcesInfo && isInDownloadList(resourcesInfo)) {
                                    closeDetailDialog(dialog)
                                }
                                val activity = editorActivity
                                if (activity != null) {
                                    if (activity.isFragmentShowing(FragmentBgListSub.TAG)) {
                                        activity.removeFragment(FragmentBgListSub.TAG)
                                    }
                                    if (activity.isFragmentShowing(FragmentBgColor.TAG)) {
                                        activity.removeFragment(FragmentBgColor.TAG)
                                    }
                                }
                                pendingPackage = resourcesInfo.packageName
                                rebuildBgList()
                            }
                        }

                        override fun onResourceDownloaded(resourcesInfo: BaseResourcesInfo, archivePath: String?) {
                            if (archivePath == null) return
                            if (!this@FragmentBgList.isAdded) return
                            if (resourcesInfo is BeiJingResourcesInfo) {
                                // Records the archive and adds it to the downloaded list. Clearing
                                // the cached list makes the next fetch rebuild from the manager.
                                // The rows are redrawn so its state icon goes without Use too.
                                AppResources.lastDownloadType = 2
                                resourcesInfo.setArchiveInfo(2, archivePath)
                                BackgroundResourceManager.getInstance().addResource(resourcesInfo)
                                bgListViewModel!!.setBackground(null)
                                bgAdapter?.notifyDataSetChanged()
                            }
                        }
                    }
                )
                DialogUtils.showDialog(
                    this.childFragmentManager,
                    dialog,
                    DetailPreviewDlgFragment.TAG
                )
            } else {
                NetworkUtils.showNoNetworkDialog(this.activity as Context?)
            }

            return false
        } else {
            return true
        }
    }

    /**
     * Membership uses the list's contains, which means the equality that BeiJingResourcesInfo
     * defines.
     */
    private fun isInDownloadList(info: BeiJingResourcesInfo): Boolean {
        val downloaded = BackgroundResourceManager.getInstance().getItems()
        return downloaded != null && downloaded.contains(info)
    }

    /**
     * Opens the sub panel with every fetched resource and the index of the given package, which is
     * 0 when there is no match. Example: resources [a, b, c] with info b passes index 1 and sets
     * the pattern index to b's id plus 1.
     */
    private fun openSubPanel(info: BeiJingResourcesInfo?) {
        val subFragment = FragmentBgListSub()
        if (info != null) {
            val container = ImageContainer.getInstance()
            // Pattern index is stored as the numeric id plus one, before the panel is shown.
            container.setPattenIndex(info.id.toInt() + 1)
        }

        subFragment.setCurrentInfo(info)
        val resourceList = ArrayList<BeiJingResourcesInfo>()
        var index = 0

        if (this.bgResources != null) {
            val resources = this.bgResources!!

            var position = 0
            for (resource in resources) {
                resourceList.add(resource)
                if (info != null && info.packageName == resource.packageName) {
                    index = position
                }
                position++
            }
        }

        // The sub panel gets the same option flags and mode as this list, so both panels act
        // alike.
        subFragment.setData(resourceList, index, info?.packageName)
        subFragment.setOptions(this.showNoneItem, this.showPatternItem, this.showGalleryItem, this.mode)
        val activity = this.editorActivity
        if (activity != null) {
            activity.showFragment(R.id.fragment_popup2, subFragment, FragmentBgListSub.TAG)
        }
    }

    /**
     * Case-insensitive search over the last fetched list. The loop does not stop early, so the
     * last match wins, and null means no list or no match.
     */
    private fun findBgByPackage(packageName: String): BeiJingResourcesInfo? {
        var found: BeiJingResourcesInfo? = null

        if (this.bgResources != null) {
            val resources = this.bgResources!!

            for (info in resources) {
                if (packageName.equals(info.packageName, true)) {
                    found = info
                }
            }
        }

        return found
    }

    /**
     * Passes request code 10001 on to the detail dialog. This needs the dialog to still be
     * attached under its tag, because the cast does not allow null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 10001) {
            val dialog =
                this.childFragmentManager.findFragmentByTag(DetailPreviewDlgFragment.TAG) as DetailPreviewDlgFragment
            dialog.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Flushes BgCountCache, then cancels the job, which ends the channel loops and any fetch still
     * in progress.
     */
    override fun onDestroy() {
        super.onDestroy()
        BgCountCache.flush()
        job.cancel()
    }

    /**
     * Picks the state icon for a resource that is not downloaded. Premium users see showCrownLock
     * only when BaseResourcesInfo.needToShowCrownIcon says so. Other users see it for lock state 3
     * when unlocked is false. Every other case shows the other state drawable.
     */
    private fun updateLockIcon(info: BeiJingResourcesInfo, unlocked: Boolean, stateView: ImageView) {
        if (IabUtils.isPremiumUser()) {
            if (BaseResourcesInfo.needToShowCrownIcon(info)) {
                this.showCrownLock(info, stateView)
            } else {
                stateView.setImageDrawable(this.resources.getDrawable(R.drawable.photo_s_daolnwod_noci) as Drawable?)
                stateView.visibility = View.VISIBLE
            }
        } else if (info.lockState == 3 && !unlocked) {
            this.showCrownLock(info, stateView)
        } else {
            stateView.setImageDrawable(this.resources.getDrawable(R.drawable.photo_s_daolnwod_noci) as Drawable?)
            stateView.visibility = View.VISIBLE
        }
    }

    private fun showCrownLock(info: BeiJingResourcesInfo, stateView: ImageView) {
        stateView.setImageDrawable(this.resources.getDrawable(R.drawable.photo_muimerp_noci) as Drawable?)
        stateView.visibility = View.VISIBLE
    }

    /**
     * Applies a color index: in text mode to the selected text item's background, otherwise
     * through the background controller. It is ignored without an EditorActivity or while the
     * editor is processing.
     */
    private fun applyColorIndex(color: Int) {
        val activity = this.editorActivity
        if (activity == null) return
        if (activity.isProcessing) return
        if (this.mode == MODE_TEXT) {
            val photoView = this.editorActivity!!.getPhotoView()
            val selectedItem = photoView.selectedItem
            if (selectedItem != null && selectedItem is TextItem) {
                selectedItem.setBgIndex(color)
                this.editorActivity!!.getPhotoView().invalidate()
            }
        } else {
            this.editorActivity!!.bgController.applyBgColor(color)
        }
    }

    /**
     * Adds a 4 dp gap to the right of each row, but only while the list uses BgListAdapter.
     */
    class SpacingDecoration(private val context: Context) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
        ) {
            if (parent.adapter is BgListAdapter) {
                outRect.set(0, 0, (4).dpToPx(), 0)
            }
        }
    }

    /**
     * Maps each row's type to a holder and tracks one highlighted position. It turns
     * position-based holder clicks into item clicks for the fragment.
     */
    private inner class BgListAdapter(
        context: Context, private val items: MutableList<BgListItems.BgListItem>
    ) : RecyclerView.Adapter<BgListAdapter.BaseBgHolder>(), OnItemClickListener {
        private val inflater: LayoutInflater = LayoutInflater.from(context)
        private var itemClickListener: BgListItems.OnBgItemClickListener? = null
        /**
         * -1 means nothing is highlighted. It is set on click and by monitorPageChanged.
         */
        var selectedPosition: Int = -1

        /**
         * Holders are recycled, so the click listener and all row state are set again on every
         * bind.
         */
        override fun onBindViewHolder(holder: BaseBgHolder, position: Int) {
            holder.setClickListener(this)
            val item = this.items[position]
            holder.bind(position, item, selectedPosition)
        }

        /**
         * viewType equals the row's type: 0 none, 1 gallery, 2 loading, 3 folder, 4 resource. Any
         * other value gets a ThumbHolder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseBgHolder {
            return when (viewType) {
                0 -> NoBgHolder(this@BgListAdapter.inflateItemView(viewType, parent))
                1 -> GalleryHolder(this@BgListAdapter.inflateItemView(viewType, parent))
                2 -> ProgressHolder(this@BgListAdapter.inflateItemView(viewType, parent))
                3 -> ImageHolder(this@BgListAdapter.inflateItemView(viewType, parent))
                4 -> ThumbHolder(this@BgListAdapter.inflateItemView(viewType, parent))
                else -> ThumbHolder(this@BgListAdapter.inflateItemView(viewType, parent))
            }
        }

        /**
         * None and gallery share a layout, as do folder and resource rows. Holders set the text
         * and images.
         */
        private fun inflateItemView(viewType: Int, parent: ViewGroup): View {
            return when (viewType) {
                0 -> this.inflater.inflate(
                    R.layout.photo_txet_noci_meti_gb, parent as ViewGroup?, false
                )

                1 -> this.inflater.inflate(
                    R.layout.photo_txet_noci_meti_gb, parent as ViewGroup?, false
                )

                2 -> this.inflater.inflate(R.layout.photo_meti_leehw_gnidaol, parent, false)
                3 -> this.inflater.inflate(R.layout.photo_meti_tsil_gb_lianbmuht, parent, false)
                4 -> this.inflater.inflate(R.layout.photo_meti_tsil_gb_lianbmuht, parent, false)
                else -> View(this@FragmentBgList.context)
            }
        }

        /**
         * The row type doubles as the view type, so the holder kinds and the type values in the
         * item list must match.
         */
        override fun getItemViewType(position: Int): Int {
            val item = this.items[position]
            return item.type
        }

        override fun getItemCount(): Int {
            return this.items.size
        }

        fun setItemClickListener(listener: BgListItems.OnBgItemClickListener) {
            this.itemClickListener = listener
        }

        /**
         * Marks the clicked position as selected before calling the fragment, so the fragment's
         * handler sees the new selection. The old and new rows are redrawn around the call.
         */
        override fun onItemClick(view: View, position: Int) {
            if (this.itemClickListener != null) {
                if (this.selectedPosition >= 0) {
                    this.notifyItemChanged(this.selectedPosition)
                }

                // Set even when position is -1 from a detached holder. getItem then returns null,
                // so the fragment ignores the click.
                this.selectedPosition = position
                val listener = this.itemClickListener!!
                val item = this.getItem(position)
                listener.onItemClick(view, item)
                if (this.selectedPosition >= 0) {
                    this.notifyItemChanged(this.selectedPosition)
                }
            }

        }

        /**
         * Returns null for any position outside the list instead of throwing.
         */
        private fun getItem(position: Int): BgListItems.BgListItem? {
            return if (this.items.size != 0 && position >= 0 && position < this.items.size) this.items[position] else null
        }

        /**
         * Gallery row. The icon gets its own click listener and a negative tag, which cannot clash
         * with the non-negative position tags on thumbnails.
         */
        private inner class GalleryHolder(itemView: View) :
            BgListAdapter.BaseBgHolder(itemView) {
            override fun bind(position: Int, bgItem: BgListItems.BgListItem, selected: Int) {
                val params = FrameLayout.LayoutParams(thumbSize, thumbSize)
                this.itemView.layoutParams = params
                val iconView = this.itemView.findViewById<TextView>(R.id.bgThumbIcon)
                val titleView = this.itemView.findViewById<TextView>(R.id.bgThumbTitle)
                iconView.setText(R.string.photo_egami_unempop_div_tnofnoci)
                titleView.setText(R.string.photo_egamigb)
                iconView.tag = TAG_GALLERY
                iconView.setOnClickListener(this)
            }
        }

        /**
         * None row. In text mode it sets labels only when a text item is selected. In background
         * mode its labels depend on the no-background state and on AppResources.layoutMode not
         * being 6.
         */
        private inner class NoBgHolder(itemView: View) :
            BgListAdapter.BaseBgHolder(itemView) {
            override fun bind(position: Int, bgItem: BgListItems.BgListItem, selected: Int) {
                val params: RecyclerView.LayoutParams = RecyclerView.LayoutParams(thumbSize, thumbSize)
                this.itemView.layoutParams = params
                val iconView = this.itemView.findViewById<TextView>(R.id.bgThumbIcon)
                val titleView = this.itemView.findViewById<TextView>(R.id.bgThumbTitle)
                if (mode == MODE_TEXT) {
                    val photoView = editorActivity!!.getPhotoView()
                    val selectedItem = photoView.selectedItem
                    if (selectedItem != null && selectedItem is TextItem) {
                        iconView.setText(R.string.photo_ffo_dnuorgkcab_div_tnofnoci)
                        titleView.setText(R.string.photo_txet_emarf_enon)
                    }
                } else {
                    val instance = ImageContainer.getInstance()
                    if (instance.isNoBg() && AppResources.layoutMode != 6) {
                        iconView.setText(R.string.photo_dnuorgkcab_noci_tnofnoci)
                        titleView.setText(R.string.photo_r_mooz)
                    } else {
                        iconView.setText(R.string.photo_ffo_dnuorgkcab_div_tnofnoci)
                        titleView.setText(R.string.photo_txet_emarf_enon)
                    }
                }

                iconView.tag = TAG_NO_BG
                iconView.setOnClickListener(this)
            }
        }

        /**
         * Loading row that sizes its progress bar from thumbSize.
         */
        private inner class ProgressHolder(itemView: View) :
            BgListAdapter.BaseBgHolder(itemView) {
            override fun bind(position: Int, bgItem: BgListItems.BgListItem, selected: Int) {
                val params: RecyclerView.LayoutParams = RecyclerView.LayoutParams(thumbSize, thumbSize)
                this.itemView.layoutParams = params
                val loadingView = this.itemView.findViewById<ProgressBar>(R.id.loading_progress)
                // The loading bar is 60% of the thumb height: a 50dp thumb gives 30dp.
                val barParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (thumbSize.toFloat() * 0.6f).toInt())
                barParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
                loadingView.layoutParams = barParams
                val res: Resources =
                    this@FragmentBgList.resources
                // 6 dp of left padding in pixels: density 2 gives 12 px.
                loadingView.setPadding((res.displayMetrics.density * 6).toInt(), 0, 0, 0)
            }
        }

        /**
         * Folder row that opens the color panel. It shows the selection mark when it is the
         * highlighted position.
         */
        private inner class ImageHolder(itemView: View) :
            BgListAdapter.BaseBgHolder(itemView) {
            override fun bind(position: Int, bgItem: BgListItems.BgListItem, selected: Int) {
                val params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(thumbSize, thumbSize)
                this.itemView.layoutParams = params
                val selectedView = this.itemView.findViewById<View>(R.id.gridselected)
                if (position == selected) {
                    selectedView.visibility = View.VISIBLE
                } else {
                    selectedView.visibility = View.GONE
                }

                val thumbView = this.itemView.findViewById<ImageView>(R.id.bgthumb)
                thumbView.setImageResource(R.drawable.photo_0s_redlof)
                thumbView.setTag(TAG_IMAGE)
                thumbView.setOnClickListener(this)
            }
        }

        /**
         * Resource row. It loads the thumbnail, marks selection and decides whether the state icon
         * is hidden or shown as a lock or other icon.
         */
        private inner class ThumbHolder(itemView: View) :
            BgListAdapter.BaseBgHolder(itemView) {
            override fun bind(position: Int, bgItem: BgListItems.BgListItem, selected: Int) {
                val info: BeiJingResourcesInfo? = bgItem.info
                val params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(thumbSize, thumbSize)
                this.itemView.layoutParams = params
                val thumbView = this.itemView.findViewById<ImageView>(R.id.bgthumb)
                thumbView.setImageResource(R.drawable.photo_3s_redlof)
                val stateView = this.itemView.findViewById<ImageView>(R.id.bgthumb_state)
                val selectedView = this.itemView.findViewById<View>(R.id.gridselected)
                if (position == selected) {
                    selectedView.visibility = View.VISIBLE
                } else {
                    selectedView.visibility = View.GONE
                }

                // Falls back to the manager's items when the disk check from onCreate has not
                // finished yet.
                if (downloadList == null) {
                    downloadList = BackgroundResourceManager.getInstance().getItems()
                }

                // bg_p1 and bg_p2 use bundled drawables and never show a state icon. Other
                // resources load their logo URL.
                if ("bg_p1" == info!!.packageName) {
                    loadP1Thumb(thumbView)
                } else if ("bg_p2" == info.packageName) {
                    loadP2Thumb(thumbView)
                } else {
                    loadLogoThumb(info.logoUrl, thumbView)
                }

                // The tag stores the position. Row types 0 and 1 and the folder row use negative
                // TAG constants on their icon views.
                thumbView.tag = position
                thumbView.setOnClickListener(this)
                val premiumService = PremiumService.getInstance()
                val payInfo = premiumService.payInfo
                // Downloaded status is matched by id, so a re-fetched object with the same id
                // still counts as downloaded.
                var inDownloadList = false
                if (downloadList != null) {
                    val downloaded = downloadList!!

                    for (item in downloaded) {
                        if (TextUtils.equals(item.id, info.id)) {
                            inDownloadList = true
                        }
                    }
                }

                if ("bg_p1" != info.packageName && "bg_p2" != info.packageName) {
                    val baseInfo = info as BaseResourcesInfo
                    var downloaded = false
                    var unlocked = false
                    // For product types, being in the download list hides the icon only when
                    // ResourceStateUtils.isLockedForUser returns true or the pay info is not
                    // premium. Other types hide it whenever they are downloaded.
                    if (ResourceStateUtils.isProductType(baseInfo)) {
                        unlocked = ResourceStateUtils.isLockedForUser(baseInfo, iabResult, payInfo)
                        if (unlocked || !payInfo.isPremium()) {
                            downloaded = inDownloadList
                        }
                    } else {
                        downloaded = inDownloadList
                    }

                    if (downloaded) {
                        stateView.visibility = View.INVISIBLE
                    } else {
                        updateLockIcon(info, unlocked, stateView)
                    }
                } else {
                    stateView.visibility = View.INVISIBLE
                }

            }

            /**
             * All three loaders skip Glide's memory cache and keep the source data on disk, with
             * no animation and the default placeholder.
             */
            private fun loadP1Thumb(thumbView: ImageView) {
                Glide.with(TheApplication.getAppContext())
                    .load(R.drawable.photo_3s_redlof)
                    .placeholder(PlaceholderDrawables.getDefault() as Drawable)
                    .dontAnimate()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(thumbView)
            }

            private fun loadP2Thumb(thumbView: ImageView) {
                Glide.with(TheApplication.getAppContext())
                    .load(R.drawable.photo_2s_redlof)
                    .placeholder(PlaceholderDrawables.getDefault() as Drawable)
                    .dontAnimate()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(thumbView)
            }

            private fun loadLogoThumb(logoUrl: String?, thumbView: ImageView) {
                Glide.with(TheApplication.getAppContext())
                    .load(logoUrl)
                    .placeholder(PlaceholderDrawables.getDefault() as Drawable)
                    .dontAnimate()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(thumbView)
            }
        }

        /**
         * Every holder registers itself as the click listener of its whole row. Subclasses add it
         * to inner views too, so those clicks reach the adapter the same way.
         */
        abstract inner class BaseBgHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView), View.OnClickListener {
            private var clickListener: OnItemClickListener? = null

            init {
                itemView.setOnClickListener(this)
            }

            fun setClickListener(listener: OnItemClickListener) {
                this.clickListener = listener
            }

            /**
             * Forwards the click with the value from getAdapterPosition(), and nothing happens until a
             * listener is set.
             */
            override fun onClick(view: View) {
                if (this.clickListener != null) {
                    this.clickListener!!.onItemClick(view, this.getAdapterPosition())
                }

            }

            /**
             * Called from onBindViewHolder with the row, its item and the adapter's highlighted
             * position.
             */
            abstract fun bind(position: Int, bgItem: BgListItems.BgListItem, selected: Int)
        }
    }

    /**
     * Sends header clicks to the fragment's onItemClick with no list item.
     */
    private class PlaceholderClickListener(private val view: View, private val fragment: FragmentBgList) :
        View.OnClickListener {
        override fun onClick(clicked: View) {
            fragment.onItemClick(clicked, null)
        }
    }

    /**
     * Position-based click callback that holders use to reach BgListAdapter.
     */
    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    /**
     * MODE values choose text or background behavior. The negative TAG values mark icon views so
     * they cannot clash with position tags.
     */
    companion object {
        const val MODE_BACKGROUND = 0
        const val MODE_TEXT = 1
        private const val TAG_NONE = -4
        private const val TAG_IMAGE = -3
        private const val TAG_GALLERY = -2
        private const val TAG_NO_BG = -1
        /**
         * Comma-joined ids kept at class level, so they outlast any one fragment instance until
         * one of the reset methods clears them.
         */
        private var selectedIds: String = ""
        const val TAG = "FragmentBgList"

        /**
         * Exposed as a static method for Java callers.
         */
        @JvmStatic
        fun getSelectedIds(): String {
            return selectedIds
        }

        fun setSelectedIds(ids: String) {
            selectedIds = ids
        }

        fun clearSelectedIds() {
            setSelectedIds("")
        }

        /**
         * Static alias for clearing selectedIds.
         */
        @JvmStatic
        fun resetSelection() {
            clearSelectedIds()
        }
    }
}
