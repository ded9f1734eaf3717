/*
 * Shows a four-column grid of layouts under titled headers and turns taps on them into layout
 * events for the activity's LayoutViewModel. Taps reach receiveEvent through a conflated channel
 * that every ShelfAdapter instance shares, and receiveEvent routes each item by packId to a direct
 * load, a premium check or a download of a custom layout. Running downloads are tracked in two
 * maps, keyed by session and by product id. MoreLayoutViewModel's downloadState reports progress
 * and results back, which update the items and, on success, load the layout and remove the
 * fragment. All coroutines run on the main dispatcher under one Job that onDestroy cancels.
 */
package com.bravonex.app.release

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.R
import com.bravonex.app.common.EditorConfig
import com.bravonex.app.common.LayoutResourcesViewModel
import com.bravonex.app.common.util.NetworkUtils
import com.bravonex.app.grids.GridShapeType
import com.bravonex.app.iab.PremiumService
import com.bravonex.app.iab.PurchaseState
import com.bravonex.app.release.model.LayoutType
import com.bravonex.app.release.model.MoreLayoutViewModel
import com.bravonex.app.release.model.PickerItem
import com.bravonex.app.release.viewmodel.LayoutViewModel
import com.bravonex.app.resources.layout.LayoutResourceManager
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.config.Logger
import com.bravonex.baselib.premium.PremiumStateProvider
import com.bravonex.baselib.prefs.LayoutIdCache
import com.bravonex.baselib.resources.ResourceStateUtils
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * While started, the fragment registers itself with the host activity as its StateCheck, so the
 * host can close it through isDone.
 */
class FragmentMoreLayout: Fragment(), FragmentHostCallbacks.StateCheck, CoroutineScope {
    /**
     * The coroutines launched here run on Dispatchers.Main.immediate, so they may touch views
     * directly; cancelling job ends all of them.
     */
    override val coroutineContext: CoroutineContext
        get() = scope

    /**
     * Both lateinit views are assigned in bindViews during onCreateView, and loadLayouts touches
     * loading only afterwards, in onActivityCreated.
     */
    lateinit var recyclerView: RecyclerView
    lateinit var loading: ProgressBar

    /**
     * Set only when the attaching context implements ResultListener; otherwise onStart and onStop
     * notify no one.
     */
    private var host: FragmentHostCallbacks.ResultListener? = null

    /**
     * Both view models are scoped to the hosting FragmentActivity, so their events and download
     * state are shared with the activity and outlive this fragment.
     */
    private var downloadViewModel: MoreLayoutViewModel? = null
    private var purchase: PurchaseState? = null
    private var eventViewModel: LayoutViewModel? = null

    private var cachedViews: HashMap<Any, Any>? = null

    //协程相关
    private val job = Job()
    private val scope = Dispatchers.Main.immediate + job
    /**
     * CONFLATED keeps only the newest unreceived item, so a quick second tap before receiveEvent
     * runs replaces the first one instead of queueing behind it.
     */
    private val eventChannel = Channel<PickerItem>(Channel.CONFLATED)
    /**
     * Replaced in bindViews and again in populateList; every instance gets the same channel, so
     * receiveEvent keeps working across replacements.
     */
    private var adapter = ShelfAdapter(arrayListOf(), eventChannel)
    private var imageCount = 1

    //downloads in progress, keyed by session and by product id
    private val pendingDownloads = HashMap<String, com.bravonex.app.release.model.PickerItem.GridPickerItem>()
    /**
     * Mirrors pendingDownloads by product id, so startDownload can refuse a second download of the
     * same product while one is pending.
     */
    private val pendingProducts = HashMap<String, com.bravonex.app.release.model.PickerItem.GridPickerItem>()
    private val selectedFlags: MutableMap<String, Boolean> = LinkedHashMap()

    companion object {

        // The session string is stored under DOWNLOAD_SESSION, but only IMAGE_COUNT is read back,
        // in onAttach.
        fun newInstance(downloadSession: String, imageCount: Int) = FragmentMoreLayout().apply {
            arguments = Bundle().apply {
                putString("DOWNLOAD_SESSION", downloadSession)
                putInt("IMAGE_COUNT", imageCount)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both subscriptions are tied to this fragment's lifecycle; observeDownloads depends on
        // downloadViewModel, which onAttach has already set because onAttach runs before onCreate.
        subscribeToPremium()
        observeDownloads()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is FragmentActivity) {
            downloadViewModel = ViewModelProviders.of(context).get(com.bravonex.app.release.model.MoreLayoutViewModel::class.java)
            eventViewModel = ViewModelProviders.of(context).get(LayoutViewModel::class.java)
        }
        if (context is FragmentHostCallbacks.ResultListener) {
            host = context
        }
        // If IMAGE_COUNT was never put, getInt returns 0, which then becomes the startCount passed
        // to loadLayouts.
        arguments?.run {
            imageCount = getInt("IMAGE_COUNT")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.photo_tuoyal_erom_tnemgarf, container, false)

        bindViews(view)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        loadLayouts(imageCount)

        // The receive loop lives until job is cancelled in onDestroy, so taps are handled for the
        // whole life of the fragment.
        launch { receiveEvent() }
    }

    override fun onStart() {
        super.onStart()

        // The host keeps a reference to this fragment only between onStart and onStop, when null
        // clears it.
        host?.onResult(this)
    }

    override fun onStop() {
        super.onStop()

        host?.onResult(null)
    }

    fun bindViews(view: View) {
        with(view) {
            recyclerView = findViewById(R.id.layouts)
            // context!! throws if the fragment is not attached, which cannot happen here because
            // onCreateView runs after onAttach.
            recyclerView.addItemDecoration(com.bravonex.app.release.FragmentMoreLayout.ItemSpacingDecoration(this@FragmentMoreLayout.context!!))
            recyclerView.setHasFixedSize(true)
            val gridLayoutManager = GridLayoutManager(activity, 4)
            adapter = ShelfAdapter(arrayListOf(), eventChannel)

            recyclerView.adapter = adapter
            // Header rows span all 4 columns, so each title sits on its own row and grid items
            // fill the following rows one column each.
            gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Reads the adapter property at call time, so it follows the adapter that
                    // populateList installs later.
                    return if (adapter.isHeaderItem(position)) {
                        gridLayoutManager.spanCount
                    } else
                        1
                }
            }

            recyclerView.layoutManager = gridLayoutManager

            //cancel
            findViewById<View>(R.id.cancel).setOnClickListener {
                // Makes the editor's bottom panel visible again before the fragment removes
                // itself, but only when the host is an EditorActivity.
                getActivity()?.also {
                    if (it is EditorActivity) {
                        it.getBottomPanel()?.visibility = View.VISIBLE
                    }
                }
                dismiss()
            }

            loading = findViewById(R.id.progress_bar)
        }
    }

    private fun subscribeToPremium() {
        // Caches the latest PurchaseState, which the lock checks in handlePackPurchase and
        // handleDiyPurchase read; it stays null until the first value arrives.
        PremiumStateProvider.get().observe(this, object : Observer<PurchaseState> {
            override fun onChanged(t: PurchaseState?) {
                purchase = t
            }
        })
    }

    private fun postEvent(productId: String?) {
        eventViewModel?.postSecondaryEvent(com.bravonex.app.release.viewmodel.event.LayoutEvent.LayoutPackageChanged(productId))
    }

    /**
     * Items from the built-in shape pack: when isDownloadableState holds and isLockedForUser is
     * false, the flow goes through showUnlockDialog; in every other case the layout is loaded from
     * local storage by its id and the fragment closes.
     */
    private fun handlePackPurchase(pickerItem: com.bravonex.app.release.model.PickerItem.GridPickerItem) {

        val service = PremiumService.getIns()
        val info = service.getPremiumPayInfo()

        pickerItem.gridItem?.let {

            val layout = com.bravonex.baselib.resources.PackGridResourceInfo(LayoutResourcesViewModel.resolveGridItem(it))

            if (ResourceStateUtils.isDownloadableState(it.type)
                    && !ResourceStateUtils.isLockedForUser(layout, purchase, info)) {
                showUnlockDialog(layout.getLayoutId(), pickerItem)
            } else {
                eventViewModel?.postPrimaryEvent(com.bravonex.app.release.viewmodel.event.LayoutEvent.LoadLocalLayout(it.layoutIdOrProductId, false, imageCount, true))
                postEvent(it.layoutIdOrProductId)
                dismiss()
            }
        }
    }

    /**
     * Custom layouts: the same check decides on the unlock dialog; otherwise a layout already held
     * by LayoutResourceManager is loaded at once, and a missing one is downloaded first.
     */
    private fun handleDiyPurchase(pickerItem: com.bravonex.app.release.model.PickerItem.GridPickerItem) {
        val service = PremiumService.getIns()
        val info = service.getPremiumPayInfo()

        pickerItem.layoutInfo?.let {

            if (ResourceStateUtils.isDownloadableType(it)
                    && !ResourceStateUtils.isLockedForUser(it, purchase, info)) {
                // The dialog gets a productId built from the layout id with a diy_ prefix, unlike
                // pack items, which pass their layout id unchanged.
                showUnlockDialog("diy_${it.id}", pickerItem)
            } else {
                if (LayoutResourceManager.getInstance().hasLayoutWithId(it.numericId)) {
                    eventViewModel?.postPrimaryEvent(com.bravonex.app.release.viewmodel.event.LayoutEvent.LoadCustomLayout(it, imageCount, true))
                    postEvent(it.product_id)
                    dismiss()
                } else {
                    startDownload(pickerItem)
                }
            }
        }

    }

    private suspend fun receiveEvent() {
        // Suspends between items and ends when job is cancelled.
        for (item in eventChannel) {

            if (item is PickerItem.GridPickerItem) {
                if (item.packId == GridShapeType.PACK_CUSTOM_SHAPE.value) {
                    // While any download is pending, custom-layout taps are dropped rather than
                    // queued, which limits the fragment to one download at a time.
                    if (pendingDownloads.size == 0) {
                        handleDiyPurchase(item)
                    }
                } else if (item.packId == GridShapeType.PACK_SHAPE.value) {
                    handlePackPurchase(item)
                } else {
                    item.gridItem?.let { gridItem ->
                        eventViewModel?.postPrimaryEvent(com.bravonex.app.release.viewmodel.event.LayoutEvent.LoadLocalLayout(gridItem.layoutIdOrProductId, false, imageCount, true))
                        postEvent(gridItem.layoutIdOrProductId)
                        dismiss()
                    }

                }

            }
        }
    }

    private fun showErrorDialog(resultCode: Int) {
        context?.also {
            // The dialog is shown only when the context is an Activity that is not finishing.
            if (it is Activity && !it.isFinishing) {
                // 122 is the code startDownload passes when no network is active; every other
                // code, such as a DownloadError's errorCode, shows the server-error message
                // instead.
                val message = if (resultCode == 122)
                    R.string.photo_tenretni_on_rorre_gp_ltni
                else
                    R.string.photo_rorre_revres_egaptluser

                AlertDialog.Builder(it)
                        .setMessage(message)
                        .setPositiveButton(R.string.photo_ko_gp_ltni, DismissClickListener)
                        .show()
            }
        }
    }

    private fun startDownload(pickerItem: PickerItem.GridPickerItem?) {
        //检查网络是否连接
        if (!NetworkUtils.isActiveNetworkAvailable(TheApplication.getAppContext())) {
            //弹出alert
            showErrorDialog(122)
        } else {
            pickerItem?.let { item ->
                item.layoutInfo?.also {

                    // A fresh session per request lets observeDownloads match state updates back
                    // to this exact item.
                    val session = UUID.randomUUID().toString()
                    val service = PremiumService.getIns()
                    val info = service.getPremiumPayInfo()
                    // Proceeds when the layout is not a downloadable type, or when the user is
                    // both subscribed and paid; otherwise nothing happens and no feedback is
                    // shown.
                    if ((!ResourceStateUtils.isDownloadableType(it) || (info.isSubscribed() && info.isPaidUser()))) {
                        // Both checks are required: the size check keeps downloads serial, and the
                        // product check stops a repeat request for the same product.
                        if (pendingDownloads.size == 0 && !pendingProducts.containsKey(it.product_id)) {
                            pendingDownloads[session] = item
                            pendingProducts[it.product_id] = item
                            downloadViewModel?.startDownloadMaterialPackage(it.getMaterialType(), PremiumService.getIns().getPurchase(), it, it.archivesUrl, session)
                        }
                    }
                }
            }
        }
    }

    private fun showUnlockDialog(productId: String, item: PickerItem.GridPickerItem) {
        fragmentManager?.also {

            val listener = object : PremiumDialogHelper.PremiumDialogListener {
                override fun onSuccess() {
                    // On a successful purchase, a selected item has its layout id cached for its
                    // own image count.
                    item.gridItem?.also {
                        if (it.isSelected) {
                            LayoutIdCache.setLayoutId(it.imageCount, it.layoutIdOrProductId)
                        }
                    }
                }

                override fun onCancel() {
                    //do nothing
                }

                // When the dialog closes, the same handler runs again for the item, so the lock
                // check is repeated with whatever purchase state is current by then.
                override fun onDismiss() {

                    val packId = item.packId

                    if (packId == GridShapeType.PACK_CUSTOM_SHAPE.value) {
                        handleDiyPurchase(item)
                    } else if (packId == GridShapeType.PACK_SHAPE.value) {
                        handlePackPurchase(item)
                    }

                }
            }

            // The two byte arguments are passed through unchanged to PremiumDialogHelper.
            PremiumDialogHelper.showPremiumDialog(48.toByte(), 7.toByte(), productId, listener, false,
                    it)
        }
    }

    private fun loadLayouts(startCount: Int) {

        loading.visibility = View.VISIBLE

        //load layouts
        launch {
            // maxPhoto is true only outside video grid mode and when editMode is 20, 0 or 5; for
            // example, editMode 5 without video mode gives true, and editMode 3 gives false.
            val maxPhoto = !(ImageContainer.getInstance().isVideoGridMode() || (EditorConfig.editMode != 20 && EditorConfig.editMode != 0 && EditorConfig.editMode != 5))

            val task = downloadViewModel?.loadLayouts(startCount, maxPhoto)

            // A missing view model or any non-success result leaves the list as it is, yet the
            // spinner is still hidden below.
            when (val result = task?.await()) {

                is MoreLayoutViewModel.LayoutListResult.LayoutListSuccess -> populateList(result.result)

                else -> Unit
            }

            loading.visibility = View.GONE
        }
    }

    /**
     * The first list holds trending items and may be null; the second holds the classic items.
     */
    private fun populateList(data: Pair<java.util.ArrayList<com.bravonex.app.release.model.PickerItem.GridPickerItem>?, java.util.ArrayList<com.bravonex.app.release.model.PickerItem.GridPickerItem>>?) {
        val pickerItems = arrayListOf<com.bravonex.app.release.model.PickerItem>()

        data?.let {
            val trending = it.first
            if (trending != null && trending.size > 0) {
                context?.resources?.let { resources ->
                    pickerItems.add(PickerItem.TitledPickerItem(resources.getString(R.string.photo_gnidnert_tuoyal)))
                } ?: pickerItems.add(PickerItem.TitledPickerItem(""))
                val subList = arrayListOf<PickerItem.GridPickerItem>()
                val premiumCount = 4

                // every visited item is marked premium before the limit check, only the first four are shown
                var index = 0
                // With six trending items, five receive PremiumType and four are shown, because
                // the fifth is tagged before the break.
                for (item in trending) {
                    item.subType = LayoutType.PremiumType
                    if (index >= premiumCount) {
                        break
                    }
                    subList.add(item)
                    index++
                }
                pickerItems.addAll(subList)
            }
        }
        // The classic header is added even when data is null, so the list then holds a single
        // title row.
        context?.resources?.let { resources ->
            pickerItems.add(PickerItem.TitledPickerItem(resources.getString(R.string.photo_cissalc_tuoyal)))
        } ?: pickerItems.add(PickerItem.TitledPickerItem(""))

        data?.also {
            val subList = arrayListOf<PickerItem.GridPickerItem>()

            it.second.forEach { item ->
                item.subType = LayoutType.FreeType
                subList.add(item)
            }

            pickerItems.addAll(subList)
        }

        // A new adapter rather than an update, so the spanSizeLookup and the decoration read
        // header positions from the new list.
        adapter = ShelfAdapter(pickerItems, eventChannel)
        recyclerView.adapter = adapter

    }

    override fun onDestroy() {
        Logger.debugWithThread("onDestroy")
        super.onDestroy()
        // Cancelling after super ends the receive loop and any loadLayouts coroutine still in
        // flight.
        job.cancel()
    }

    private fun dismiss() {
        activity?.let {
            (if (!it.isFinishing) it else null)?.also { activity ->
                activity.supportFragmentManager?.beginTransaction()?.remove(this@FragmentMoreLayout)?.commit()
            }
        }
    }

    /**
     * Always reports true, since it removes this fragment from the host's transaction.
     */
    override fun isDone(): Boolean {
        dismiss()
        return true
    }

    fun clearCachedViews() {
        cachedViews?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearCachedViews()
    }

    private fun observeDownloads() {

        // The observer belongs to this fragment's lifecycle, not to the view's, so updates keep
        // arriving while the view is being recreated.
        downloadViewModel?.downloadState?.observe(this, object : Observer<MoreLayoutViewModel.DownloadState?> {
            override fun onChanged(t: MoreLayoutViewModel.DownloadState?) {
                if (t == null) {
                    return
                }

                // Null when the session belongs to no download started here; only logging and the
                // list refresh then take effect.
                val pickerItem = pendingDownloads[t.session]

                // Success clears both tracking entries, loads the downloaded custom layout, and
                // removes the fragment.
                if (t is MoreLayoutViewModel.DownloadState.DownloadSuccess) { //success

                    pendingDownloads.remove(t.session)
                    Logger.debug("download ${t.session} success")

                    pickerItem?.layoutInfo?.also {
                        pendingProducts.remove(it.product_id)
                        eventViewModel?.postPrimaryEvent(com.bravonex.app.release.viewmodel.event.LayoutEvent.LoadCustomLayout(it, imageCount, true))
                        postEvent(it.product_id)
                        dismiss()
                    }

                    pickerItem?.isSelected = false
                } else if (t is MoreLayoutViewModel.DownloadState.DownloadError) { //failed
                    pendingDownloads.remove(t.session)

                    pickerItem?.also {
                        it.isSelected = false
                        it.layoutInfo?.also { layoutInfo ->
                            pendingProducts.remove(layoutInfo.product_id)
                        }
                        showErrorDialog(t.errorCode)
                    }


                    Logger.debug("download ${t.session} fail, ${t.errorCode}")
                } else if (t is MoreLayoutViewModel.DownloadState.DownloadStarted) { //started
                    pickerItem?.isSelected = true

                    Logger.debug("download ${t.session} loading")
                } else if (t is MoreLayoutViewModel.DownloadState.DownloadProgress) {
                    pickerItem?.also {
                        it.isSelected = true
                        // The download progress is stored in the item's sortOrder field, which the
                        // adapter reads when the list redraws.
                        it.sortOrder = t.progress
                    }
                    Logger.debug("download ${t.session} progress ${t.progress}")
                }

                // Redraws the whole list for every non-null state, including each progress tick.
                adapter.notifyDataSetChanged()
            }
        })
    }

    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Adds a bottom gap of 10 pixels under header rows and none under grid items; adapters other
     * than ShelfAdapter leave outRect unchanged.
     */
    class ItemSpacingDecoration(private val context: Context) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            val adapter = parent.adapter
            if (adapter is ShelfAdapter) {
                if (adapter.isHeaderItem(position)) {
                    outRect.set(0, 0, 0, 10)
                } else {
                    outRect.set(0, 0, 0, 0)
                }
            }

        }
    }
}
