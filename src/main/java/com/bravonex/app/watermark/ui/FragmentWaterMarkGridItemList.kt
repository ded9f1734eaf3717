/*
 * Shows one category of watermark items in a two-column grid and keeps it in step with the
 * activity-scoped WaterMarkViewModel, driven by channels. A Mode.Disabled on eventChannel reloads
 * the list that dataType selects and then reports the category on loadChannel, while Mode.Enabled
 * only redraws the grid. The adapter sends deletions as (index, item) pairs on updateChannel, and
 * monitorDelete resets that slot in the view model and blanks the grid's copy. All coroutines run
 * on MainScope and are cancelled in onDestroy, so the owner must assign eventChannel before
 * onCreate for events to be heard.
 */
package com.bravonex.app.watermark.ui

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.R
import com.bravonex.app.iab.IabUtils
import com.bravonex.app.iab.PurchaseState
import com.bravonex.app.watermark.model2.EffectItem
import com.bravonex.app.watermark.model2.FrameItem
import com.bravonex.app.watermark.model2.ImageItem
import com.bravonex.app.watermark.model2.ItemType
import com.bravonex.app.watermark.model2.StickerItem2
import com.bravonex.app.watermark.model2.TextItem2
import com.bravonex.app.watermark.model2.WatermarkItem2
import com.bravonex.app.watermark.state.Mode
import com.bravonex.app.watermark.viewmodel.WaterMarkViewModel
import com.bravonex.baselib.common.CommonBaseFragment
import com.bravonex.baselib.dpToPx
import com.bravonex.baselib.purchase.PurchasedMaterialLiveData
import com.bravonex.baselib.runIfNotNull
import com.bravonex.baselib.runIfNull
import com.bravonex.baselib.util.FragmentIntArg
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

class FragmentWaterMarkGridItemList : CommonBaseFragment(), CoroutineScope {
    /**
     * MainScope runs every launch here on the main thread, so the channel loops and adapter
     * changes never race each other.
     */
    private val scope = MainScope()

    override val coroutineContext: kotlin.coroutines.CoroutineContext
        get() = scope.coroutineContext

    /**
     * Receives the loaded category after each reload; offer never suspends, so the value is
     * dropped if the channel cannot take it right away.
     */
    var loadChannel: Channel<ItemType>? = null
    /**
     * Read only once, when monitorEvents starts in onCreate; a channel assigned later is never
     * listened to.
     */
    var eventChannel: Channel<Mode>? = null
    private var isPremium: Boolean = false
    private var purchasedItem: PurchaseState? = null
    private var adapter: WaterMarkAdapter? = null
    private var viewModel: WaterMarkViewModel? = null
    private lateinit var recyclerView: RecyclerView
    /**
     * One instance is both added and removed in edit mode; being an EffectItem, it spans the full
     * grid row.
     */
    private val placeholderItem = EffectItem()

    /**
     * Conflated, so only the newest selection waits for a reader and older ones are overwritten.
     */
    var selectionChannel: Channel<Pair<Int, WatermarkItem2?>> = Channel(Channel.CONFLATED)
    /**
     * Rendezvous channel: the adapter's send suspends until monitorDelete takes the pair.
     */
    var updateChannel: Channel<Pair<Int, WatermarkItem2?>> = Channel()
        private set

    /**
     * Compared against ItemType values; a value matching none loads no list, and the category
     * falls back to Resource.
     */
    var dataType : Int by FragmentIntArg()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Seeds the purchase state before the event loop can reload anything.
        observePurchaseState()
        // Both loops suspend until their channels close, so each gets its own coroutine.
        launch {
            monitorEvents()
        }
        launch {
            monitorDelete()
        }
    }

    /**
     * Scoped to the activity, so sibling fragments share the same lists; if the context is not a
     * FragmentActivity, every viewModel call below is skipped.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentActivity) {
            viewModel = ViewModelProviders.of(context).get(WaterMarkViewModel::class.java)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
        inflater.inflate(R.layout.photo_tuoyal_tsil_dirg_kram_retaw_tnemgarf, container, false)
            .apply {
                setupRecyclerView(this)
            }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Sends Disabled so that monitorEvents performs the first load; send suspends until the
        // loop receives it.
        launch {
            eventChannel?.send(Mode.Disabled)
        }
    }

    /**
     * Starts a further coroutine that handles one deletion at a time. The view model slot is
     * always reset, but the grid entry is blanked only if the index still holds the same id. For
     * example, a pair (2, item with id 7) blanks items[2] only when its id is 7.
     */
    private fun monitorDelete() {
        launch {
            val channel = updateChannel
            for (it in channel) {
                val (index, item) = it
                if (item is ImageItem) {
                    viewModel?.resetLogoItem(item.id)
                    val deleted = adapter?.items?.getOrNull(index)
                    if (deleted != null && deleted.id == item.id && deleted is ImageItem) {
                        deleted.imagePath = ""
                        deleted.thumbImagePath = ""
                        // the grid shows the viewModel's new blank slot, so a later pick is saved
                        currentList?.getOrNull(index)?.let { if (it.id == item.id) adapter?.items?.set(index, it) }
                    }
                    adapter?.notifyDataSetChanged()
                } else if (item is TextItem2) {
                    viewModel?.resetNameItem(item.id)
                    val deleted = adapter?.items?.getOrNull(index)
                    if (deleted != null && deleted.id == item.id && deleted is TextItem2) {
                        deleted.name = ""
                        deleted.thumbImagePath = ""
                        currentList?.getOrNull(index)?.let { if (it.id == item.id) adapter?.items?.set(index, it) }
                    }
                    adapter?.notifyDataSetChanged()
                } else if(item is StickerItem2) {
                    viewModel?.refreshSocialItem(item.id)
                    val deleted = adapter?.items?.getOrNull(index)
                    if(deleted != null && deleted.id == item.id && deleted is StickerItem2) {
                        deleted.name = ""
                    }
                    // The whole grid is redrawn even when the index no longer matched.
                    adapter?.notifyDataSetChanged()
                }
            }
        }
    }

    private fun observePurchaseState() {
        // Takes the current value first so purchasedItem is set before the first callback.
        purchasedItem = PurchasedMaterialLiveData.getPurchasedMaterialLiveData().value
        isPremium = IabUtils.isPremiumUser()
        PurchasedMaterialLiveData.getPurchasedMaterialLiveData().observe(this, Observer<PurchaseState> { data ->
            purchasedItem = data
            // A change in premium status triggers a reload, since the Image and Sticker categories
            // depend on it; offer is used because the observer is not a coroutine.
            if (isPremium != IabUtils.isPremiumUser() ) {
                eventChannel?.offer(Mode.Disabled)
            }
            isPremium = IabUtils.isPremiumUser()
        })
    }

    /**
     * Returns at once if eventChannel is null; otherwise loops until the channel is closed or the
     * scope is cancelled.
     */
    suspend fun monitorEvents() {
        eventChannel?.let { channel ->
            for (event in channel) {
                // Events that arrive while the fragment is gone are consumed and lost, not queued.
                if (isFragmentGone()) continue
                if (event == Mode.Enabled) {
                    refreshAdapter()
                } else if (event == Mode.Disabled) {
                    loadWaterMarkList()
                }
            }
        }
    }

    /**
     * The same list object the view model returned, while the adapter holds a shallow copy; both
     * share the item objects, so blanking an item in one shows in the other.
     */
    private var currentList : ArrayList<out WatermarkItem2>? = null

    private fun loadWaterMarkList() {
        var data: ArrayList<out WatermarkItem2>? = null
        var isPremium = false
        when(dataType) {
            ItemType.Resource.value -> {
                data = viewModel?.getDefaultItems()
            }
            ItemType.Image.value -> {
                data = viewModel?.getLogoItems()
                isPremium = !IabUtils.isPremiumUser()
            }
            ItemType.Text.value -> {
                data = viewModel?.getNameItems()
            }
            ItemType.Sticker.value -> {
                data = viewModel?.getSocialItems()
                isPremium = !IabUtils.isPremiumUser()
            }
        }

        data?.let {
            val newList = ArrayList(it)
            if (isPremium) {
            }

            // The adapter normally comes from setupRecyclerView; one is built here only if it is
            // still null.
            adapter.runIfNull {
                adapter = WaterMarkAdapter (
                    ArrayList(),
                    selectionChannel,
                    updateChannel,
                    viewModel
                )
            }
            adapter?.items = newList
            // Set again so the RecyclerView rebinds to the refreshed items.
            recyclerView.adapter = adapter
            currentList = data
        }

        // Runs even when no list was loaded, so listeners still get a category, with Resource as
        // the fallback.
        launch {
            loadChannel?.offer(categoryFromId(dataType))
        }
    }

    /**
     * Writes currentList back for the Image, Text and Sticker categories; Resource lists are never
     * saved. The casts assume currentList was loaded for the same dataType.
     */
    fun saveItems() {
        currentList?.let { list ->
            viewModel?.let { vm ->
                when(dataType) {
                    ItemType.Image.value -> {
                        vm.setLogoItems(list as ArrayList<ImageItem>)
                    }
                    ItemType.Text.value -> {
                        vm.setNameItems(list as ArrayList<TextItem2>)
                    }
                    ItemType.Sticker.value -> {
                        vm.setSocialItems(list as ArrayList<StickerItem2>)
                    }
                }
            }
        }
    }

    /**
     * Always returns true; the placeholder is appended to the end of the adapter list.
     */
    fun enterEditMode() : Boolean {
        adapter?.editMode = true
        adapter?.addItem(placeholderItem)
        adapter?.notifyDataSetChanged()
        return true
    }

    fun exitEditMode() {
        adapter?.editMode = false
        adapter?.removeItem(placeholderItem)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Any id that matches none of the four values maps to Resource.
     */
    private fun categoryFromId(id: Int) : ItemType {
        when(id) {
            ItemType.Resource.value -> {
                return ItemType.Resource
            }
            ItemType.Image.value -> {
                return ItemType.Image
            }
            ItemType.Text.value -> {
                return ItemType.Text
            }
            ItemType.Sticker.value -> {
                return ItemType.Sticker
            }
        }

        return ItemType.Resource
    }

    private fun refreshAdapter() {
        adapter?.notifyDataSetChanged()
    }

    /**
     * Builds the grid and a fresh, empty adapter when the view is inflated; context!! throws if
     * the fragment is not attached.
     */
    fun setupRecyclerView(view: View) {
        recyclerView = view.findViewById<RecyclerView>(R.id.watermarks).apply {
            // Holds the fragment weakly, so the decoration does not keep a destroyed fragment
            // alive.
            val spacingDecoration = SpacingDecoration(this@FragmentWaterMarkGridItemList.context!!, WeakReference(this@FragmentWaterMarkGridItemList))
            addItemDecoration(spacingDecoration)
            setHasFixedSize(true)
            val gridLayoutManager = GridLayoutManager(activity, 2)
            val data = ArrayList<WatermarkItem2>()

            this@FragmentWaterMarkGridItemList.adapter = WaterMarkAdapter (
                data,
                selectionChannel,
                updateChannel,
                viewModel
            )

            // Inside apply, this adapter is the RecyclerView's property, set to the fragment's new
            // adapter.
            adapter = this@FragmentWaterMarkGridItemList.adapter

            // FrameItem and EffectItem take both spans, a full row, while every other item takes
            // one of the two columns.
            gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    when(this@FragmentWaterMarkGridItemList.adapter?.getItem(position)) {
                        is FrameItem, is EffectItem -> return 2
                    }
                    return 1
                }
            }
            layoutManager = gridLayoutManager
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels both channel loops and any pending sends; the scope itself stays usable.
        scope.coroutineContext.cancelChildren()
    }

    companion object {
        /**
         * Gives the fragment an empty arguments Bundle.
         */
        fun newInstance(): FragmentWaterMarkGridItemList = FragmentWaterMarkGridItemList().apply { arguments = Bundle() }
    }

    /** Whether a logo has been picked into one of the logo slots. */
    fun hasLogoItems(): Boolean = adapter?.items?.any { it is ImageItem && it.imagePath.isNotEmpty() } == true

    /** Whether a name has been given to one of the name slots that can be deleted. */
    fun hasNameItems(): Boolean = adapter?.items?.any { it is TextItem2 && it.name.isNotEmpty() && !it.isSecondaryId() && !it.isAltId() } == true

    /**
     * Always true for this grid.
     */
    fun isSelectable() : Boolean {
        return true
    }

    /**
     * Always true for this grid.
     */
    fun isDeletable()  : Boolean {
        return true
    }

    /**
     * Sets the gap around each cell from the fragment's category, and only when the adapter is a
     * WaterMarkAdapter. Stickers and Resource get 5 dp left, right and bottom with no top gap.
     * Other categories get the same, except that edit mode cuts the bottom gap to 1 dp.
     */
    private class SpacingDecoration(private val context: Context, val ref: WeakReference<FragmentWaterMarkGridItemList>) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val adapter = parent.adapter
            if (adapter != null && adapter is WaterMarkAdapter) {
                var category: ItemType = ItemType.Resource
                // If the fragment has been collected, category stays Resource.
                ref.get().runIfNotNull {
                    category = ref.get()!!.categoryFromId(ref.get()!!.dataType)
                }
                if (category is ItemType.Sticker) {
                    outRect.set(5.dpToPx(), 0, 5.dpToPx(), 5.dpToPx())
                }  else if (category is ItemType.Resource) {
                    outRect.set(5.dpToPx(), 0, 5.dpToPx(), 5.dpToPx())
                } else if (adapter.editMode) {
                    outRect.set(5.dpToPx(), 0, 5.dpToPx(), 1.dpToPx())
                } else {
                    outRect.set(5.dpToPx(), 0, 5.dpToPx(), 5.dpToPx())
                }
            }
        }
    }
}
