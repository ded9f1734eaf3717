/*
 * Shows a watermark picker with logo, name and social tabs, each backed by a grid child fragment,
 * and turns what the user picks into watermark items on the host editor's photo view. Grids send
 * their selections into tabChannel, and the monitorClick coroutine dispatches on the item's
 * subtype. It checks premium status with IabUtils and the free-item rules, then builds the item,
 * and addItemToPhotoView applies the maxContainerItems limit. Grids report finished loads on
 * itemTypeChannel, which drives the delete button, and text updates from the UI view model make a
 * grid reload by receiving Disabled then Enabled. onAttach must run before onCreateView, since the
 * view models and host roles come from the attaching activity, and every coroutine runs in the
 * MainScope this class delegates to until onDetach cancels it.
 */
package com.bravonex.app.watermark.ui

import com.bravonex.baselib.prefs.AppPrefs as GlobalPrefManager
import android.content.Context
import android.os.Bundle
import android.text.Layout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.gson.Gson
import com.bravonex.app.R
import com.bravonex.app.usage.suspendFuncWrap as callbackAsync
import com.bravonex.app.iab.IabUtils
import com.bravonex.app.iab.PurchaseState as PurchasedMaterial
import com.bravonex.app.pref.PrefClassProperty
import com.bravonex.app.release.BaseItem
import com.bravonex.app.release.BaseItem as CanvasItem
import com.bravonex.app.release.TextTypefaceUtils as FontProvider
import com.bravonex.app.release.Mode as ItemCategory
import com.bravonex.app.release.EditorActivity as PhotoViewContainer
import com.bravonex.app.release.TextItem
import com.bravonex.app.release.PremiumDialogHelper as UpgradeDialogHelper
import com.bravonex.app.release.WatermarkItem
import com.bravonex.app.release.createWatermarkItem as buildWatermarkItem
import com.bravonex.app.release.maxContainerItems
import com.bravonex.app.release.attribute.AlphaItemAttrib as ImagePreset
import com.bravonex.app.release.attribute.TextItemAttrib as TextPreset
import com.bravonex.app.release.attribute.AlphaItemAttrib as WatermarkPreset
import com.bravonex.app.release.textitem.TextItem2 as TextStyleable
import com.bravonex.app.watermark.createTextItem as createWatermarkTextItem
import com.bravonex.app.watermark.model2.WatermarkItem2 as WaterMarkDataItem
import com.bravonex.app.watermark.model2.ItemType as WaterMarkItemType
import com.bravonex.app.watermark.model2.ImageItem as WaterMarkLogoData
import com.bravonex.app.watermark.model2.TextItem2 as WaterMarkNameData
import com.bravonex.app.watermark.model2.ResourceItem as WaterMarkOriginalData
import com.bravonex.app.watermark.model2.FrameItem as WaterMarkPremiumData
import com.bravonex.app.watermark.model2.StickerItem2 as WaterMarkSocialData
import com.bravonex.app.watermark.data.freeNameItemLimit
import com.bravonex.app.watermark.state.Mode as GridEvent
import com.bravonex.app.watermark.events.EditTextEvent as TextInputResult
import com.bravonex.app.watermark.manager.WatermarkState
import com.bravonex.app.watermark.model.WaterMarkLogoItem
import com.bravonex.app.watermark.model.WaterMarkNameItem
import com.bravonex.app.watermark.model.WaterMarkOriginalItem
import com.bravonex.app.watermark.model.WaterMarkSocialItem
import com.bravonex.app.watermark.marker.Marker as WatermarkPresetProvider
import com.bravonex.app.watermark.viewmodel.WaterMarkUIViewModel as WatermarkTextViewModel
import com.bravonex.app.watermark.viewmodel.WaterMarkViewModel as WatermarkViewModel
import com.bravonex.baselib.common.CommonBaseFragment
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.config.CrashReporter
import com.bravonex.baselib.config.Logger as LogUtils
import com.bravonex.baselib.purchase.PurchasedMaterialLiveData
import com.bravonex.baselib.view.IconFontTextView
import com.bravonex.baselib.watermark.WatermarkInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.io.File
import java.util.HashMap
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/**
 * Delegating CoroutineScope to MainScope() means every launch here runs on the main dispatcher
 * under a SupervisorJob, so one failed coroutine does not cancel the other channel loops.
 */
class FragmentWatermark : CommonBaseFragment(), CoroutineScope by MainScope() {
    /**
     * Root of the inflated layout; null when the root is not a ViewGroup, and methods that look up
     * views through it then return early.
     */
    private var containerView: ViewGroup? = null
    /**
     * Set only in onAttach when the context is a FragmentActivity; highlightSelectedView and
     * createSocialItem bail out while it is null.
     */
    private var activity: FragmentActivity? = null
    /**
     * The host editor; when the host is not this type, every photo-view action in this class does
     * nothing.
     */
    private var photoViewContainer: PhotoViewContainer? = null
    /**
     * Holds the logo slot between processLogoItemClick asking the host for an image and
     * selectLogoWatermark receiving it; applyLogoWatermark returns at once if it is still null.
     */
    private var logoSelection: WaterMarkLogoData? = null

    /**
     * Both view models are taken from the activity's provider, so other fragments of the same
     * activity share these instances.
     */
    private var watermarkModel: WatermarkViewModel? = null
    private var logoModel: WatermarkTextViewModel? = null

    private var listener: WatermarkListener? = null

    /**
     * Cached purchase data and premium flag; the click handlers still query
     * IabUtils.isPremiumUser() afresh on each selection.
     */
    private var purchasedMaterial: PurchasedMaterial? = null
    private var premiumState = false

    /**
     * Filled by initGridFragments with exactly three keys, Image, Text and Sticker; a lookup with
     * any other type returns null.
     */
    private val gridFragments = HashMap<WaterMarkItemType, FragmentWaterMarkGridItemList>()
    /**
     * Each tab view is stored as both key and value, so the map serves as the set of tabs that
     * highlightSelectedView recolors.
     */
    private val tabViews = HashMap<View, View>()
    private var selectedView: View? = null

    /**
     * The active tab's type; it chooses which grid the delete and edit-mode controls act on and
     * which arguments the upgrade dialog gets, and the tab listeners change it through
     * setItemTypeFor.
     */
    private var itemType: WaterMarkItemType = WaterMarkItemType.Resource

    /**
     * CONFLATED keeps only the newest unread selection, so taps that arrive while monitorClick is
     * still handling one collapse into the last; the Int half of the pair is ignored by
     * monitorClick.
     */
    private val tabChannel: Channel<Pair<Int, WaterMarkDataItem?>> = Channel(Channel.CONFLATED)
    /**
     * A rendezvous channel handed to every grid as loadChannel: a grid's send suspends until
     * monitorDataReady receives it.
     */
    private var itemTypeChannel: Channel<WaterMarkItemType> = Channel()

    /**
     * Read through PrefClassProperty with default -1; initViews opens the social tab only when it
     * reads -1.
     */
    private val lastTabSelection: Int by PrefClassProperty(FragmentWatermark::class.java, Int::class.java, -1)

    /**
     * Each host role is checked separately, so a host that does not implement one of them leaves
     * the matching field null instead of failing.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentActivity) {
            this.activity = context
            watermarkModel = ViewModelProviders.of(context).get(WatermarkViewModel::class.java)
            logoModel = ViewModelProviders.of(context).get(WatermarkTextViewModel::class.java)
        }
        if (context is PhotoViewContainer) {
            this.photoViewContainer = context
        }
        if (context is WatermarkListener) {
            this.listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtils.debugWithThread("onCreate")
    }

    /**
     * initGridFragments must run before initViews, which reads the Sticker grid with !!, and the
     * monitor loops start after the views exist.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.photo_tuoyal_lenap_rotide_niam_kram_retaw, container, false)
        // If the inflated root is not a ViewGroup, containerView stays null and this method
        // returns null.
        this.containerView = view as? ViewGroup

        observePurchase()
        initGridFragments()
        initViews()
        monitorDataReady()
        monitorClick()
        monitorTextUpdate()
        return this.containerView
    }


    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Seeds purchasedMaterial and premiumState from the current values, then keeps them updated
     * for as long as the fragment's own lifecycle lasts.
     */
    private fun observePurchase() {
        val ibl = PurchasedMaterialLiveData.getPurchasedMaterialLiveData()
        this.purchasedMaterial = ibl.value
        premiumState = IabUtils.isPremiumUser()
        if (!premiumState) {
            doNothing()
        }
        PurchasedMaterialLiveData.getPurchasedMaterialLiveData().observe(this, Observer<PurchasedMaterial> {
            purchasedMaterial = it
            // True only when the status has changed and the user is now not premium, that is, on a
            // switch from premium to non-premium.
            if (premiumState != IabUtils.isPremiumUser() && !IabUtils.isPremiumUser()) {
                doNothing()
            }
            premiumState = IabUtils.isPremiumUser()
        })
    }


    /**
     * Consumes logoModel's event channel for the scope's lifetime; if logoModel is null the
     * coroutine ends at once. For a Text or Sticker update it sends Disabled then Enabled to that
     * grid so it reloads, and every other type is ignored.
     */
    private fun monitorTextUpdate() {
        launch {
            logoModel?.run {
                for (update in eventChannel){
                    when(update.second){
                        WaterMarkItemType.Text -> {
                            gridFragments[WaterMarkItemType.Text]?.run {
                                // offer never suspends; on the rendezvous channel made in
                                // initGridFragments it delivers only if the grid is already
                                // waiting to receive, and otherwise the event is dropped.
                                eventChannel?.offer(GridEvent.Disabled)
                                eventChannel?.offer(GridEvent.Enabled)
                            }
                        }
                        WaterMarkItemType.Sticker -> {
                            gridFragments[WaterMarkItemType.Sticker]?.run {
                                eventChannel?.offer(GridEvent.Disabled)
                                eventChannel?.offer(GridEvent.Enabled)
                            }
                        }
                        else -> {
                        }
                    }
                }
            }
        }
    }

    /**
     * Each type a grid sends after loading refreshes the delete button for that type.
     */
    private fun monitorDataReady() {
        launch {
            for (it in itemTypeChannel){
                updateDeleteVisibility(it)
            }
        }
    }

    /**
     * Handles grid selections one at a time in arrival order; each branch gates the item on
     * premium status or a free rule before building it, and shows the upgrade dialog otherwise.
     */
    private fun monitorClick(){
        launch {
            for ((_, second) in tabChannel) {
                when(second) {
                    is WaterMarkOriginalData -> {
                        // Id 999 removes all watermark items, then adds the default watermark back
                        // for non-premium users when one exists; any other original item is added
                        // normally.
                        if (second.id == 999) {
                            photoViewContainer?.photoView?.let { photoLayout ->
                                photoLayout.photoView.delWaterMarkItems()
                                if (WatermarkState.hasDefaultWatermark() && !IabUtils.isPremiumUser()) {
                                    photoViewContainer?.let {container ->
                                        buildWatermarkItem(
                                                WatermarkState.defaultWatermarkData(),
                                                WaterMarkItemType.Resource,
                                                "",
                                                container,
                                                ImagePreset()
                                        )?.let {
                                            // The default item is reset before it is added, then
                                            // raised above the photo's other items.
                                            it.resetToInitial()
                                            photoLayout.photoView.addItem(it as BaseItem)
                                            photoLayout.photoView.bringItemToFront(it as BaseItem)
                                        }
                                    }
                                }
                                // Redraws even when nothing was re-added, so the removal becomes
                                // visible.
                                photoLayout.photoView.invalidate()
                            }
                        } else {
                            addOriginalWatermark(second)
                        }
                    }
                    is WaterMarkLogoData -> {
                        // A non-premium user may apply only the logo with id 5000, and only while
                        // a default watermark exists; for example id 5000 with a default watermark
                        // proceeds, while id 5001 opens the upgrade dialog.
                        val isFree = second.id == 5000

                        if (IabUtils.isPremiumUser()) {
                            processLogoItemClick(second)
                        } else if (isFree && WatermarkState.hasDefaultWatermark()) {
                            processLogoItemClick(second)
                        } else {
                            requestUpgrade()
                        }
                    }
                    is WaterMarkNameData -> {
                        // Ids up to freeNameItemLimit() are free: if it returned 3, id 3 would be
                        // added and id 4 would open the upgrade dialog for non-premium users.
                        if (IabUtils.isPremiumUser() || second.id <= freeNameItemLimit()) {
                            addTextWatermark(second)
                        } else {
                            requestUpgrade()
                        }
                    }
                    is WaterMarkSocialData -> {
                        if (IabUtils.isPremiumUser() || WatermarkState.isFreeSocial(second.id)) {
                            addSocialWatermark(second)
                        } else {
                            requestUpgrade()
                        }
                    }
                    is WaterMarkPremiumData -> {
                        // For premium users this branch does nothing.
                        if (!IabUtils.isPremiumUser()) {
                            requestUpgrade()
                        }
                    }
                    else -> {
                    }
                }
            }
        }
    }

    private fun requestUpgrade(){
        showUpgradeDialog()
    }

    /**
     * Wires the tab, close, confirm and delete controls and attaches the first grid; containerView
     * must already be set.
     */
    private fun initViews() {

        val root = containerView ?: return

        tabViews[root.findViewById(R.id.wmOriginal)] = root.findViewById(R.id.wmOriginal)
        tabViews[root.findViewById(R.id.wmLogo)] = root.findViewById(R.id.wmLogo)
        tabViews[root.findViewById(R.id.wmName)] = root.findViewById(R.id.wmName)
        tabViews[root.findViewById(R.id.wmSocial)] = root.findViewById(R.id.wmSocial)

        // The original tab is hidden but still gets a label and a highlight handler.
        root.findViewById<TextView>(R.id.wmOriginal).visibility = View.GONE
        root.findViewById<TextView>(R.id.wmOriginal).text = "SnapMark"
        root.findViewById<TextView>(R.id.wmOriginal).setOnClickListener {
            highlightSelectedView(root.findViewById(R.id.wmOriginal))
        }

        // These listeners receive the root and this fragment and reach its private state through
        // the companion object's accessors.
        root.findViewById<TextView>(R.id.wmLogo).setOnClickListener(LogoClickListener(root, this))
        root.findViewById<TextView>(R.id.wmName).setOnClickListener(NameClickListener(root, this))
        root.findViewById<TextView>(R.id.wmSocial).setOnClickListener(SocialClickListener(root, this))

        // Before any tab is chosen the type is Shape2: a delete tap passes the Resource check, but
        // showDeleteControls falls into its else branch, so nothing happens.
        itemType = WaterMarkItemType.Shape2

        // On the default -1 path the Sticker grid is attached, the delete button is hidden
        // (Sticker maps to INVISIBLE) and the social tab is highlighted; otherwise no grid is
        // attached here.
        if (lastTabSelection == -1) {
            addGridFragment(gridFragments[WaterMarkItemType.Sticker]!!)
            updateDeleteVisibility(WaterMarkItemType.Sticker)
            highlightSelectedView(root.findViewById(R.id.wmSocial))
        } else {
            WatermarkState.hasDefaultWatermark()
        }

        // Close and confirm both report onConfirm to the listener.
        root.findViewById<IconFontTextView>(R.id.wmClose).setOnClickListener {
            listener?.onConfirm()
        }

        root.findViewById<IconFontTextView>(R.id.wmConfirm).setOnClickListener {
            listener?.onConfirm()
        }

        // The Resource type has no deletable items, so the tap is ignored.
        root.findViewById<ImageView>(R.id.wmDelete).setOnClickListener {
            if (itemType == WaterMarkItemType.Resource) {
                return@setOnClickListener
            }
            showDeleteControls()
        }

        root.findViewById<TextView>(R.id.wmDeleteDone).setOnClickListener {
            hideDeleteControls()
        }

        // Swallows clicks while the logo is loading
        root.findViewById<ConstraintLayout>(R.id.wmLoadingLogo).setOnClickListener {  }

    }

    /**
     * The grid gets the shared tabChannel so its selections reach monitorClick; commit() is
     * asynchronous, so the grid attaches only after this method returns.
     */
    private fun addGridFragment(fragment: FragmentWaterMarkGridItemList) {
        fragment.selectionChannel = tabChannel
        childFragmentManager.beginTransaction().replace(R.id.wmContent, fragment).commit()
    }

    /**
     * Stores the image path on the slot, builds the logo item with a Gson round-trip copy of the
     * model's alpha attrib, registers the item's ImagePreset listener with the model, and adds the
     * item. With shouldSave it also saves the bitmap through the model, records the returned path,
     * persists the grid and reloads it.
     */
    private suspend fun applyLogoWatermark(item: WaterMarkLogoData?, localPath: String, shouldSave: Boolean) {
        if (item == null) return
        photoViewContainer?.let {
            item.imagePath = localPath
            val presetFromModel = watermarkModel?.getLogoAlphaAttrib(item.id)
            val gsonHelper = Gson()
            val result = createWatermarkItem(item,
                    WaterMarkItemType.Image, it,
                    presetFromModel?.let { gsonHelper.fromJson(gsonHelper.toJson(it), WatermarkPreset::class.java) }, shouldSave)

            result?.let {
                    (it.listener as? ImagePreset)?.let {newPreset->
                        watermarkModel?.setWaterMarkItemAlphaSaverClient(item.id, item.getType().value, newPreset)
                    }
            }
            // Falls back to 0xFF (fully opaque) when the model has no stored alpha for this id.
            result?.alpha = presetFromModel?.alpha ?: 0xFF
            addItemToPhotoView(result)

            if (shouldSave) {
                result?.let {
                    it.sourceBitmap?.let {bitmap ->
                        val logoPath = watermarkModel?.saveLogoBitmap(item.id, bitmap) ?: ""
                        item.imagePath = logoPath
                        gridFragments[WaterMarkItemType.Image]?.run {
                            // the slot's new path is saved before the grid reloads its list
                            saveItems()
                            eventChannel?.offer(GridEvent.Disabled)
                            eventChannel?.offer(GridEvent.Enabled)
                        }
                    }
                }
                // A newly saved logo can make the Image grid non-empty, so the delete button is
                // recomputed.
                updateDeleteVisibility(WaterMarkItemType.Image)
            }
        }
    }

    /**
     * Sends only Disabled to that type's grid; a grid missing from the map is skipped.
     */
    private fun emitItemType(itemType: WaterMarkItemType) {
        gridFragments[itemType]?.eventChannel?.offer(GridEvent.Disabled)
    }

    private fun doNothing() {

    }

    /**
     * Only Image, Text and Sticker grids have an edit mode; any other itemType leaves the UI
     * unchanged. The view must exist, because of view!!.
     */
    private fun showDeleteControls() {
        when (itemType) {
            WaterMarkItemType.Image, WaterMarkItemType.Text, WaterMarkItemType.Sticker -> {
                gridFragments[itemType]!!.enterEditMode()
                view!!.findViewById<TextView>(R.id.wmDeleteDone).visibility = View.VISIBLE
            }
            else -> {
            }
        }
    }

    /**
     * Mirrors showDeleteControls: leaves edit mode and hides the Done button for the same three
     * types.
     */
    private fun hideDeleteControls() {
        when (itemType) {
            WaterMarkItemType.Image, WaterMarkItemType.Text, WaterMarkItemType.Sticker -> {
                gridFragments[itemType]!!.exitEditMode()
                view!!.findViewById<TextView>(R.id.wmDeleteDone).visibility = View.GONE
            }
            else -> {
            }
        }
    }

    /**
     * Image shows the button only when its grid holds logos and Text only when it holds names;
     * Resource and Sticker always hide it, and any other type returns without touching it.
     * INVISIBLE keeps the button's layout space.
     */
    private fun updateDeleteVisibility(itemType: WaterMarkItemType) {
        val fragment = gridFragments[itemType]!!
        val root = containerView ?: return
        val deleteButton = root.findViewById<ImageView>(R.id.wmDelete) ?: return
        val visibility = when(itemType) {
            is WaterMarkItemType.Image -> {
                when(fragment.hasLogoItems()) {
                    true -> View.VISIBLE
                    else -> View.INVISIBLE
                }
            }
            is WaterMarkItemType.Text -> {
                when(fragment.hasNameItems()) {
                    true -> View.VISIBLE
                    else -> View.INVISIBLE
                }
            }
            is WaterMarkItemType.Resource, is WaterMarkItemType.Sticker -> {
                View.INVISIBLE
            }
            else -> {
                return
            }
        }

        deleteButton.visibility = visibility
    }

    /**
     * Returns whether the view is one of the tabs and records it as selectedView only then; every
     * tab is recolored, with the matching one highlighted. Nothing changes and false is returned
     * without a context or activity, or while the activity is finishing.
     */
    private fun highlightSelectedView(selectedView: View): Boolean {
        var exists = false
        val context = context ?: return exists
        val activity = activity ?: return exists
        if (activity.isFinishing) return exists
        val keys = tabViews.keys
        for (v in keys) {
            if (v == selectedView) {
                exists = true
                this.selectedView = selectedView
            }
            if (v is TextView) {
                val newColor = if (v == selectedView) {
                    R.color.photo_003_auqa_gp
                } else {
                    R.color.photo_etihw_gp
                }
                v.setTextColor(context.resources.getColor(newColor))
            }
        }
        return exists
    }

    /**
     * A slot whose path points to an existing file is applied straight away without saving;
     * otherwise the slot is remembered and the host is asked to pick an image, which later arrives
     * in selectLogoWatermark.
     */
    private fun processLogoItemClick(item: WaterMarkLogoData) {
        val localPath = item.imagePath
        val isLocal = !localPath.isNullOrEmpty() && File(localPath).exists()
        if (isLocal) {
            launch {
                applyLogoWatermark(item, localPath!!, false)
            }
        } else {
            photoViewContainer?.let {
                logoSelection = item
                it.selectLogoImage()
            }
        }
    }

    // Called with the picked image once the container has selected a logo image
    fun selectLogoWatermark(imagePath: String) {
        // The overlay covers the panel and its click handler swallows taps while the logo is
        // applied.
        containerView?.findViewById<ConstraintLayout>(R.id.wmLoadingLogo)?.visibility = View.VISIBLE
        containerView?.findViewById<ConstraintLayout>(R.id.wmLoadingLogo)?.setOnClickListener { }
        // Awaiting the async block keeps the overlay up until applyLogoWatermark has finished,
        // including the bitmap save.
        launch {
            async {
                applyLogoWatermark(logoSelection, imagePath, true)
            }.await()
            containerView?.findViewById<ConstraintLayout>(R.id.wmLoadingLogo)?.visibility = View.GONE
        }
    }

    /**
     * The label comes from the model's edited name, then from item.name. When both are empty the
     * user is asked for text through createSocialWatermark; otherwise the item is built, styled
     * from the stored attributes, registered with the model and attached.
     */
    private fun addSocialWatermark(item: WaterMarkSocialData) {

        // A null model, a null attrib and an empty name all end up as an empty string here, so
        // each of them falls through to item.name.
        var socialName: String? = watermarkModel?.getNameAttrib(item.id)?.editName ?: ""
        if (socialName.isNullOrEmpty()) {
            socialName = item.name
        }
        if (socialName.isNullOrEmpty()) {
            photoViewContainer?.let { container ->
                launch {
                    createSocialWatermark(this@FragmentWatermark, container, item)
                }
            }
            return
        } else {
            val waterMarkItem = createSocialItem(item)
            if (waterMarkItem != null) {
                waterMarkItem.setFontPath(socialName)
                val preset = watermarkModel?.getNameAttrib(item.id)
                // Stored alpha, or fully opaque 0xFF when none is stored.
                waterMarkItem.alpha = preset?.alpha ?: 0xFF
                preset?.run {
                    (waterMarkItem as TextStyleable).applyTextItemAttrib(context!!, this, false)
                }
                waterMarkItem.applyWatermark(true, item.id, null)
                waterMarkItem.setStyleListener(watermarkModel as WatermarkPresetProvider?)
                watermarkModel?.setWaterMarkItemSaverClient(item.id, item.getType().value, waterMarkItem.getTextAttributes())
                attachSocialItem(item, waterMarkItem)
            } else {
                logError("createWaterMarkSocial fail 2")
            }
        }
    }

    /**
     * Creates an empty text item sized to the photo view's layout params and suspends until the
     * host's text dialog completes.
     */
    private suspend fun renderSocialTextAsync(container: PhotoViewContainer, item: WaterMarkSocialData) {
        val textItem = createWatermarkTextItem(context!!, "", container.photoView.layoutParams.width, container.photoView.layoutParams.height)
        requestTextResult(textItem).await()
    }

    /**
     * Same lookup order as addSocialWatermark: edited name, then item.name, then a prompt. For
     * example, an empty edited name with item.name "Hello" yields a name watermark reading
     * "Hello".
     */
    private fun addTextWatermark(item: WaterMarkNameData) {
        val textItemFromModel = watermarkModel?.getTextAttrib(item.id)
        var text: String? = textItemFromModel?.editName ?: ""

        if (text.isNullOrEmpty()) {
            text = item.name
        }
        if (text.isNullOrEmpty()) {
            photoViewContainer?.let { container ->
                launch {
                    createNameWatermark(this@FragmentWatermark, container, item)
                }
            }
            return
        } else {
            val waterMarkText = createWaterMarkText(item, text, null)
            if (waterMarkText != null) {
                waterMarkText.watermarkName = text

                // The item's current text attributes are registered with the model before the
                // stored style is applied.
                val newPreset = waterMarkText.textAttributes
                newPreset?.let {
                    watermarkModel?.setWaterMarkItemSaverClient(item.id, item.getType().value, it)
                }
                waterMarkText.updateText(text)
                waterMarkText.refreshLayout()
                // A valid stored attrib is applied; an invalid one is replaced by a default
                // TextPreset, and applyStyle runs in both cases.
                watermarkModel?.getTextAttrib(item.id)?.run {
                    if (valid) {
                        (waterMarkText as TextStyleable).applyTextItemAttrib(context!!, this, false)
                    } else {
                        val defaultStyle = TextPreset()
                        (waterMarkText as TextStyleable).applyTextItemAttrib(context!!, defaultStyle, false)
                    }
                    waterMarkText.applyStyle()
                } ?: waterMarkText.applyStyle()
                // Items with an alternate id are center-aligned before being placed at a random
                // position.
                if (item.isAltId()) {
                    waterMarkText.setAlignment(Layout.Alignment.ALIGN_CENTER)
                }
                waterMarkText.randomizePosition()
                attachTextItem(item, waterMarkText)
            } else {
                logError("createWaterMarkText fail 2")
            }
        }
    }

    private suspend fun renderTextItemAsync(container: PhotoViewContainer, item: WaterMarkNameData) {
        val textItem = createWatermarkTextItem(context!!, "", container.photoView.layoutParams.width, container.photoView.layoutParams.height)
        requestTextResult(textItem).await()
    }

    /**
     * Returns null without a context or a host container. Otherwise it builds the name item with
     * the data's id and scale and zero resource ids, sizes it to the photo view, sets the text and
     * centers it.
     */
    private fun createWaterMarkText(item: WaterMarkNameData, content: String, transform: Float?): WaterMarkNameItem? {

        if (context == null) return null
        val watermarkItem = WatermarkItem(context!!)
        val namewaterMarkItem = WaterMarkNameItem(activity!!, watermarkItem)
        val root = containerView?.findViewById<ConstraintLayout>(R.id.wmRoot)
        namewaterMarkItem.applyInfo(
                WatermarkInfo(
                        item.id,
                        0,
                        0,
                        item.scale
                )
        )
        val container = photoViewContainer ?: return null
        namewaterMarkItem.setContainerWidth(container.photoView.layoutParams.width)
        namewaterMarkItem.setContainerHeight(container.photoView.layoutParams.height)
        // The default typeface is used only when the item asks for one and the lookup returns a
        // non-zero id.
        if (namewaterMarkItem.shouldApplyDefaultTypeface()) {
            val typefaceId = FontProvider.getInstance(activity).getTypefaceId("Pacifico")
            if (typefaceId != 0) {
                namewaterMarkItem.setTypefaceId(typefaceId)
            }
        }
        // A non-null transform overrides the scale taken from the data item.
        if (transform != null) {
            namewaterMarkItem.setScale(transform)
        }
        namewaterMarkItem.setText(content)
        namewaterMarkItem.moveTo(namewaterMarkItem.centerX, namewaterMarkItem.centerY)
        namewaterMarkItem.updateLayout()
        return namewaterMarkItem
    }

    /**
     * Returns null without a host container or activity; the data's resId fills both resource
     * fields of the WatermarkInfo.
     */
    private fun createSocialItem(item: WaterMarkSocialData): WaterMarkSocialItem? {
        if (photoViewContainer == null || activity == null) return null
        val textEntity = createWatermarkTextItem(context!!, "", photoViewContainer!!.photoView.layoutParams.width, photoViewContainer!!.photoView.layoutParams.height)
        val watermarkItem = WaterMarkSocialItem(activity!!, textEntity)
        val root = containerView?.findViewById<ConstraintLayout>(R.id.wmRoot)
        watermarkItem.resourceId = item.resId
        watermarkItem.setWatermarkInfo(
                WatermarkInfo(
                        item.id,
                        item.resId,
                        item.resId,
                        item.scale
                )
        )
        val container = photoViewContainer ?: return null
        watermarkItem.setContainerWidth(container.photoView.layoutParams.width)
        watermarkItem.setContainerHeight(container.photoView.layoutParams.height)
        return watermarkItem
    }

    /**
     * Builds a Resource item with the model's alpha attrib for this id and registers its
     * ImagePreset listener with the model as the alpha saver before adding it.
     */
    private fun addOriginalWatermark(item: WaterMarkOriginalData) {

        val container = photoViewContainer ?: return
        val presetItemFromModel = watermarkModel?.getNameAlphaAttrib(item.id)
        val watermarkItem = createWatermarkItem(item, WaterMarkItemType.Resource, container, presetItemFromModel, false)

        watermarkItem?.let {
            it.listener?.let { it ->
                if (it is ImagePreset) {
                    watermarkModel?.setWaterMarkItemAlphaSaverClient(item.id, item.getType().value, it)
                }
            }
        }

        addItemToPhotoView(watermarkItem)
    }

    /**
     * The cast yields null for a non-CanvasItem, and addItemToPhotoView then adds nothing.
     */
    private fun attachTextItem(item: WaterMarkNameData, namewaterMarkItem: WaterMarkNameItem) {
        photoViewContainer?.let {
            addItemToPhotoView(namewaterMarkItem as? CanvasItem)
        }
    }

    private fun attachSocialItem(item: WaterMarkSocialData, socialWaterMarkItem: WaterMarkSocialItem) {
        photoViewContainer?.let {
            addItemToPhotoView(socialWaterMarkItem as? CanvasItem)
        }
    }

    /**
     * New watermarks are refused with a toast once the photo holds maxContainerItems of them.
     * The "watermark added" flag is set even when the item is not a BaseItem and so was not added.
     */
    private fun addItemToPhotoView(item: CanvasItem?) {
        item?.let { canvasItem ->
            photoViewContainer?.let { container ->
                container.photoView?.let { photoView ->
                    if (photoView.getItemsCount(ItemCategory.Failed) < maxContainerItems) {
                        if (canvasItem is BaseItem) {
                            photoView.addItem(canvasItem)
                            photoView.bringItemToFront(canvasItem)
                            container.onResult(canvasItem, intArrayOf(-1), false) // the new watermark is the one selected now
                        }
                        GlobalPrefManager.getInstance().setWatermarkAdded(true)
                    } else {
                        Toast.makeText(
                            context,
                            R.string.photo_timil_xam_kramretaw,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * The type picks the item class, and an item is built only when dataItem has the matching
     * subtype; otherwise null is returned. Every type other than Resource and Image takes the else
     * branch, which builds the same kind of item as Resource.
     */
    private fun createWatermarkItem(dataItem: WaterMarkDataItem, type: WaterMarkItemType, container: PhotoViewContainer, preset: WatermarkPreset?, shouldSave: Boolean): WatermarkItem? {
        var watermarkItem: WatermarkItem? = null
        var itemId = 0
        when {
            type == WaterMarkItemType.Resource -> {
                if (dataItem is WaterMarkOriginalData) {
                    val origWatermarkId = dataItem.id

                    val waterMarkItemInfo = WatermarkInfo(
                            dataItem.id,
                            dataItem.resId,
                            dataItem.thumbResId,
                            dataItem.scale
                    )
                    itemId = origWatermarkId
                    watermarkItem = WaterMarkOriginalItem(
                            TheApplication.getAppContext()
                    )

                    watermarkItem.setWatermarkInfo(waterMarkItemInfo)
                }
            }
            type == WaterMarkItemType.Image -> {
                if (dataItem is WaterMarkLogoData) {
                    val logoItemId = dataItem.id

                    // Logo items always get the fixed scale 0.19444f and zero resource ids,
                    // whatever the data holds.
                    val waterMarkItemInfo = WatermarkInfo(
                            logoItemId,
                            0,
                            0,
                            0.19444f
                    )
                    itemId = logoItemId
                    watermarkItem = WaterMarkLogoItem(TheApplication.getAppContext())

                    (watermarkItem as? WaterMarkLogoItem)?.setImage(dataItem.imagePath, shouldSave)
                    watermarkItem.setWatermarkInfo(waterMarkItemInfo)
                }
            }
            else -> {
                if (dataItem is WaterMarkOriginalData) {
                    val origWatermarkId = dataItem.id

                    val waterMarkItemInfo = WatermarkInfo(
                            dataItem.id,
                            dataItem.resId,
                            dataItem.thumbResId,
                            dataItem.scale
                    )
                    itemId = origWatermarkId
                    watermarkItem = WaterMarkOriginalItem(TheApplication.getAppContext())

                    watermarkItem.setWatermarkInfo(waterMarkItemInfo)
                }
            }
        }

        // Sizing to the photo view and applyWatermark run only when an item was built.
        watermarkItem?.run {
            setContainerWidth(container.photoView.layoutParams.width)
            setContainerHeight(container.photoView.layoutParams.height)
            applyWatermark(true, itemId, null)
        }
        return watermarkItem
    }

    /**
     * Does nothing once the fragment is gone. A successful purchase sends Disabled to the current
     * tab's grid, but only after some tab has been highlighted.
     */
    private fun showUpgradeDialog() {

        if (isFragmentGone()) return

        val listener = object : UpgradeDialogHelper.PremiumDialogListener {
            override fun onSuccess() {
                if (selectedView != null) {
                    emitItemType(itemType)
                }
            }

            override fun onDismiss() {
            }

            override fun onCancel() {

            }
        }

        // The first dialog argument depends on the current tab type; both numbers are narrowed
        // with toByte() before the call.
        val res = when(itemType) {
            is WaterMarkItemType.Image -> 45
            is WaterMarkItemType.Text -> 36
            else -> 64
        }
        val resPurchased = 99
        val packageName = "com.pg.watermark"

        UpgradeDialogHelper.showPremiumDialog(res.toByte(), resPurchased.toByte(), packageName, listener, false, childFragmentManager)
    }

    private fun logError(message: String) {
        CrashReporter.logMessage("logError=>$message")
    }

    // Asks the container to edit the text item and completes with the user's input
    private suspend fun requestTextResult(textItem: TextItem): Deferred<TextInputResult> {
        return callbackAsync(coroutineContext) { _: CoroutineContext, cont: Continuation<TextInputResult> ->
            photoViewContainer?.showDialog(textItem, cont, false, ItemCategory.Failed)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Cancels every coroutine launched here, including the three channel loops; the scope stays
     * cancelled afterwards, so later launch calls on it start nothing.
     */
    override fun onDetach() {
        super.onDetach()
        cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    /**
     * Of these callbacks, this class itself calls only onConfirm.
     */
    interface WatermarkListener {
        fun onWatermarkChanged(info: WatermarkInfo)

        fun onConfirm()

        fun onPremiumRequired()
    }

    companion object {
        const val TAG = "FragmentWatermark"

        // What the tab listeners and the watermark creators reach of a FragmentWatermark.
        fun getFragments(w: FragmentWatermark) = w.gridFragments
        fun getSelectedView(w: FragmentWatermark) = w.selectedView
        fun highlightSelectedViewFor(w: FragmentWatermark, v: View) = w.highlightSelectedView(v)
        fun setItemTypeFor(w: FragmentWatermark, type: WaterMarkItemType) { w.itemType = type }
        fun addGridFragmentFor(w: FragmentWatermark, f: FragmentWaterMarkGridItemList) = w.addGridFragment(f)
        fun updateDeleteVisibilityFor(w: FragmentWatermark, type: WaterMarkItemType) = w.updateDeleteVisibility(type)
        fun getWatermarkModel(w: FragmentWatermark) = w.watermarkModel
        fun createWaterMarkTextFor(w: FragmentWatermark, item: WaterMarkNameData, text: String, transform: Float?) = w.createWaterMarkText(item, text, transform)
        fun attachTextItemFor(w: FragmentWatermark, item: WaterMarkNameData, wm: WaterMarkNameItem) = w.attachTextItem(item, wm)
        fun createSocialItemFor(w: FragmentWatermark, item: WaterMarkSocialData) = w.createSocialItem(item)
        fun attachSocialItemFor(w: FragmentWatermark, item: WaterMarkSocialData, wm: WaterMarkSocialItem) = w.attachSocialItem(item, wm)
        fun logErrorFor(w: FragmentWatermark, s: String) = w.logError(s)
        suspend fun requestTextResultFor(w: FragmentWatermark, textItem: TextItem) = w.requestTextResult(textItem)
    }

    /**
     * Builds the three grids, each with its own rendezvous event channel and the shared
     * itemTypeChannel as its load channel. Each call replaces the previous map entries.
     */
    private fun initGridFragments() {
        FragmentWaterMarkGridItemList.newInstance()
        var fragmentGrid = FragmentWaterMarkGridItemList.newInstance()
        fragmentGrid.dataType = WaterMarkItemType.Image.value
        fragmentGrid.eventChannel = Channel<GridEvent>()
        fragmentGrid.loadChannel = itemTypeChannel
        gridFragments[WaterMarkItemType.Image] = fragmentGrid

        fragmentGrid = FragmentWaterMarkGridItemList.newInstance()
        fragmentGrid.dataType = WaterMarkItemType.Text.value
        fragmentGrid.eventChannel = Channel<GridEvent>()
        fragmentGrid.loadChannel = itemTypeChannel
        gridFragments[WaterMarkItemType.Text] = fragmentGrid

        fragmentGrid = FragmentWaterMarkGridItemList.newInstance()
        fragmentGrid.dataType = WaterMarkItemType.Sticker.value
        fragmentGrid.eventChannel = Channel<GridEvent>()
        fragmentGrid.loadChannel = itemTypeChannel
        gridFragments[WaterMarkItemType.Sticker] = fragmentGrid
    }
}
