/*
 * Builds the custom-grid editing canvas, where each selected photo is drawn through an SVG mask,
 * and carries items, doodles and background across rebuilds through the shared ImageContainer
 * singleton. The constructor copies that singleton's state into the base loader's fields and picks
 * the layout set for the photo count. load() then sizes the canvas, sets up the background,
 * restores saved items and doodles, and creates or relabels one grid item per photo. It also
 * starts a background coroutine that prepares each photo's bitmap and thumbnail, reporting
 * progress and completion through photoHandler, or failure through uiHandler. attachToLayout()
 * then pairs those bitmaps with cached masks and moves the views onto the screen, saveState()
 * writes items and doodles back for the next loader, and release() stops further attaching and
 * recycles the bitmaps.
 */
package com.bravonex.app.release

import android.app.Activity
import android.graphics.PixelFormat
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.bravonex.app.R
import com.bravonex.app.common.EditorConfig
import com.bravonex.app.common.ErrorReporter
import com.bravonex.app.common.LayoutResourcesViewModel
import com.bravonex.app.common.PhotoLayoutResources
import com.bravonex.app.filter.FilterHelper
import com.bravonex.app.iab.IabUtils
import com.bravonex.app.utils.svgmask.SvgMaskRenderer
import com.bravonex.baselib.config.Logger
import com.bravonex.baselib.permission.PermissionUtil
import com.bravonex.imagelib.util.BitmapProcessor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap

class PhotoLoaderCustomGrid(activity: Activity) : BaseGridLoader(activity) {
    /**
     * Bitmap entries in the order photoView.getCustomGridItems() returned the grid items when
     * loadCustomGridItems ran; applyBitmaps pairs entry i with grid item i, and recycleBitmaps
     * empties the list under its own lock.
     */
    private val freeBitmaps: ArrayList<FreeBitmapItem> = ArrayList()
    /**
     * Created on first use, which may be on the loading coroutine's thread; Kotlin's default lazy
     * is synchronized, so only one renderer is built.
     */
    private val maskRenderer: SvgMaskRenderer by lazy {
        SvgMaskRenderer(activity)
    }
    @Volatile
    private var bitmapCache: HashMap<String, SvgMaskRenderer.SVGItem> = HashMap()

    /**
     * The base loader's state and progress callbacks are left empty here; this loader reports
     * progress itself through photoHandler.sendStep.
     */
    override fun onStateChanged(state: Int, processedAsync: Boolean) {
    }

    override fun onStep(step: Int) {

    }

    override fun onProgress(step: Int, progress: Int) {

    }

    override fun onRange(min: Int, max: Int) {

    }

    /**
     * Gathers the editing state left in ImageContainer, for instance by a previous loader's
     * saveState, then chooses the layout set with initLayout.
     */
    constructor(isFreeMode: Boolean, context: Activity, selectedPics: Array<ImageParams>, photoHandler: LoaderHandler, photoView: PhotoView, doodleView: DoodleView) : this(context) {
        this.isFreeMode = isFreeMode
        this.context = context
        this.selectedPics = selectedPics
        this.photoHandler = photoHandler
        this.photoView = photoView
        this.doodleView = doodleView
        //设定Surface的像素格式，会影响绘图界面在不要透明区域的显示效果
        context.window.setFormat(PixelFormat.OPAQUE)

        var imageContainer = ImageContainer.getInstance()
        // Free mode overwrites the stored layout settings: the canvas fills the available space,
        // the layout index becomes the default custom one, and updateScale replaces the 1.0 scale
        // just set with a preset ratio fitted to the screen's free area.
        if (isFreeMode) {
            imageContainer.isFreeFull = true
            imageContainer.proportion = 3
            imageContainer.scale = 1.0f
            imageContainer.isReset = false
            imageContainer.proportionMode = false
            imageContainer.layoutPackageIndex = "DEFAULT_CUSTOM_LAYOUT_PKG_INDEX"
            updateScale()
        }

        // Items left in the container are kept for restoreItems, which adds them back to the items
        // layer.
        val containerItems = imageContainer.items
        if (containerItems != null) {
            savedItems = containerItems
        }

        // A pending custom layout index, if any, replaces the current one and is consumed, so it
        // applies to this loader only once.
        if (!imageContainer.applyCustomLayoutPackageIndex.isNullOrEmpty()) {
            imageContainer.layoutPackageIndex = imageContainer.applyCustomLayoutPackageIndex
            imageContainer.applyCustomLayoutPackageIndex = null
        }

        // Background colour, patterns and doodles are taken over from the container; the saved
        // doodles are replayed by restoreItems.
        bgColor = imageContainer.bgColor
        bgPattern0 = imageContainer.bgPattenIndex0
        bgPattern1 = imageContainer.bgPattenIndex1
        savedDoodles = imageContainer.doodleList

        // initLayout runs after the pending index has been applied, so it reads the final
        // layoutPackageIndex.
        initLayout()
    }

    /**
     * Snaps the ratio of screen width to the height left below the top bar and grid size onto one
     * of the presets 1, 3/4, 5/7, 2/3, 3/5 or 9/16, rounding up to the next preset. Example: 1080
     * wide over 1700 high gives about 0.635, which lies in (3/5, 2/3] and becomes 2/3; anything at
     * or below 9/16 becomes 9/16.
     */
    private fun updateScale() {
        screenHeight = context.resources.displayMetrics.heightPixels
        screenWidth = context.resources.displayMetrics.widthPixels
        // Width and height are swapped if needed so the portrait values are used whatever the
        // current orientation.
        if (screenHeight < screenWidth) {
            val tmp = screenHeight
            screenHeight = screenWidth
            screenWidth = tmp
        }
        val topBarHeight = context.resources.getDimension(R.dimen.photo_thgieh_eltit_regrem_egami)
        val layoutHeight = screenHeight - topBarHeight - EditorConfig.gridSize
        // screenWidth is an Int but layoutHeight is a Float, since getDimension returns one, so
        // this is a float division.
        val scale = screenWidth / layoutHeight
        // A ratio above 1 matches no branch and keeps this 1.0.
        var finalScale: Float = 1.0f
        if (scale > 0.75f && scale <= 1.0f) {
            finalScale = 1.0f
        } else if (scale > 5f / 7f && scale <= 0.75f) {
            finalScale = 0.75f
        } else if (scale > 2f / 3f && scale <= 5f / 7f) {
            finalScale = 5f / 7f
        } else if (scale > 3f / 5f && scale <= 2f / 3f) {
            finalScale = 2f / 3f
        } else if (scale > 9f / 16f && scale <= 3f / 5f) {
            finalScale = 3f / 5f
        } else if (scale <= 9f / 16f) {
            finalScale = 9f / 16f
        }
        ImageContainer.getInstance().scale = finalScale
    }

    /**
     * Sets the layout package and fetches the layout set for the number of selected photos, 1 to
     * 15; any other count leaves gridLayouts as the base loader holds it.
     */
    private fun initLayout() {
        // The fixed package is set first and the container's index right after, so the container's
        // value is the one set last.
        setLayoutPackage("com.gallevio.photogrid.layout.words/1/wordcloud1")
        setLayoutPackage(ImageContainer.getInstance().layoutPackageIndex)
        // Cleared again so no pending custom index is carried past layout setup.
        ImageContainer.getInstance().applyCustomLayoutPackageIndex = null
        when (selectedPics.size) {
            1 -> gridLayouts = PhotoLayoutResources.getInstance().layout1_1
            2 -> gridLayouts = PhotoLayoutResources.getInstance().layout1_2
            3 -> gridLayouts = PhotoLayoutResources.getInstance().layout1_3
            4 -> gridLayouts = PhotoLayoutResources.getInstance().layout1_4
            5 -> gridLayouts = PhotoLayoutResources.getInstance().layout1_5
            6 -> gridLayouts = PhotoLayoutResources.getInstance().layout1_6
            7 -> gridLayouts = PhotoLayoutResources.getInstance().layout1_7
            8 -> gridLayouts = PhotoLayoutResources.getInstance().layout1_8
            9 -> gridLayouts = PhotoLayoutResources.getInstance().layout1_9
            10 -> gridLayouts = PhotoLayoutResources.getInstance().layout1_01
            11 -> gridLayouts = PhotoLayoutResources.getInstance().layout1_11
            12 -> gridLayouts = PhotoLayoutResources.getInstance().layout1_21
            13 -> gridLayouts = PhotoLayoutResources.getInstance().layout1_31
            14 -> gridLayouts = PhotoLayoutResources.getInstance().layout1_41
            15 -> gridLayouts = PhotoLayoutResources.getInstance().layout1_51
            else -> {
            }
        }
    }

    /**
     * Works out the canvas size and builds the view tree that holds it. A free-full canvas takes
     * the whole width and the height left under the top bar, grid size and progress bar margin.
     * Otherwise the bottom bar and logo are also subtracted, and the canvas is fitted into that
     * space at the container's width-to-height scale. The size goes to the photo, doodle and
     * wipe-out views and to the inflated layout's params, which setupBackground, restoreItems,
     * loadCustomGridItems and applyBitmaps read as the canvas size.
     */
    private fun layoutPhotoView() {
        var imageContainer = ImageContainer.getInstance()
        val scaleH = imageContainer.scale

        val metrics = context.resources.displayMetrics
        screenWidth = metrics.widthPixels
        screenHeight = metrics.heightPixels
        if (screenWidth > screenHeight) {
            val tmp = screenHeight
            screenHeight = screenWidth
            screenWidth = tmp
        }
        val topBarHeight = context.resources.getDimension(R.dimen.photo_thgieh_eltit_regrem_egami)
        val bottomBarHeight = context.resources.getDimension(R.dimen.photo_pot_nigram_da)
        // Default logo height, replaced below by the real logo area when the logo is shown, or by
        // 0 when it is hidden.
        var logoHeight = context.resources.getDimension(R.dimen.photo_thgieh_tuoyal_da)
        val progressBarMarginTop = context.resources.getDimension(R.dimen.photo_47pd_bilduolc)
        val spaceHeight = screenHeight - topBarHeight - EditorConfig.gridSize - progressBarMarginTop
        var originSpaceHeight = spaceHeight.toInt()
        val viewWidth: Int
        var viewHeight: Int

        var logoLayout = (context as Activity).findViewById<View>(R.id.logo_layout)

        if (imageContainer.isFreeFull) {
            logoLayout?.visibility = View.GONE
            viewWidth = screenWidth
            viewHeight = originSpaceHeight
        } else {
            // Non-premium users see the logo; a pending logo on the EditorActivity is refreshed
            // once here and its flag cleared.
            if (logoLayout != null) {
                if (!IabUtils.isPremiumUser()) {
                    logoLayout.visibility = View.VISIBLE
                    val activity = logoLayout.context //获取背过来的我们的EditorActivity
                    if (activity is EditorActivity) {
                        if (activity.logoPending) {
                            activity.logoPending = false
                            activity.refreshLogo()
                        }
                    }
                } else {
                    logoLayout.visibility = View.GONE
                }
            }

            if (logoLayout != null) {
                if (logoLayout.visibility == View.VISIBLE) {
                    val logoView = logoLayout.findViewById<View>(R.id.logo_lo)
                    val logoInnerHeight = logoView.layoutParams.height
                    // Only a fixed positive height is used; a negative layout height such as
                    // MATCH_PARENT or WRAP_CONTENT keeps the default dimension.
                    if (logoInnerHeight > 0) {
                        logoHeight = (statusBarHeight() + logoInnerHeight).toFloat() //以实际的logo显示区为准
                    }
                } else {
                    logoHeight = 0f
                }
            }

            originSpaceHeight = (screenHeight - topBarHeight - bottomBarHeight - logoHeight - progressBarMarginTop - EditorConfig.gridSize).toInt()
            viewHeight = originSpaceHeight
            // Fits the canvas to the scale: if the space is wider than the scale, the height is
            // kept and the width shrunk, otherwise the full width is kept and the height shrunk.
            // Example: width 1080 and height 1600 give a space ratio of 0.675; scale 3/4 gives
            // 1080 by 1440, scale 9/16 gives 900 by 1600.
            if (scaleH < screenWidth * 1.0f / viewHeight) {
                viewWidth = (viewHeight * scaleH).toInt()
            } else {
                viewWidth = screenWidth
                viewHeight = (viewWidth / scaleH).toInt()
            }
        }

        // A fresh layout is inflated on every call, so each load gets new container views.
        layoutView = LayoutInflater.from(context).inflate(R.layout.photo_eerf_savnac, null) as ViewGroup
        val layoutViewParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layoutViewParams.width = viewWidth
        layoutViewParams.height = viewHeight

        layoutView.layoutParams = layoutViewParams

        var photoViewLayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        photoViewLayoutParams.width = viewWidth
        photoViewLayoutParams.height = viewHeight
        photoView?.layoutParams = photoViewLayoutParams

        doodleView?.let {
            it.layoutParams = photoViewLayoutParams
            it.viewWidth = photoViewLayoutParams.width
            it.viewHeight = photoViewLayoutParams.height
        }
        wipeOutDelegate?.setLayoutParams(photoViewLayoutParams)

        mergerLayout = layoutView.findViewById<View>(R.id.merger_lo) as RelativeLayout
        val relativeParams = mergerLayout.layoutParams
        relativeParams.width = viewWidth
        relativeParams.height = viewHeight

        EditorConfig.previewHeight = relativeParams.height
        EditorConfig.previewWidth = relativeParams.width
        mergerLayout.layoutParams = relativeParams
        // Old children are removed here; attachToLayout adds the photo and doodle views back into
        // mergerLayout, and the background view into bgChanger.
        mergerLayout.removeAllViews()

        bgChanger = layoutView.findViewById<View>(R.id.background_changer) as LinearLayout
        bgChanger.removeAllViews()

    }

    private fun saveLayoutIndex() {
        LayoutResourcesViewModel.getCustomGridLayout(layoutIndex)
    }

    /**
     * Runs the loading steps in order, sending steps 10 to 35 as progress. layoutPhotoView must
     * come first, since every later step reads the canvas size from layoutView. loadPicBitmaps
     * only starts the bitmap work and returns, so completion arrives later as a handler message
     * rather than when load returns.
     */
    override fun load() {
        try {

            photoHandler.sendStep(10, 0)
            layoutPhotoView()

            saveLayoutIndex()

            photoHandler.sendStep(12, 0)
            setupBackground()

            photoHandler.sendStep(20, 0)
            restoreItems()

            photoHandler.sendStep(30, 0)
            loadCustomGridItems()

            photoHandler.sendStep(35, 0)
            loadPicBitmaps()

        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; it shows
            // error 142 but, unlike other failures, is not passed to ErrorReporter.
            e.printStackTrace()

            showError(142)

        } catch (e: Exception) {
            e.printStackTrace()

            showError(142)

            ErrorReporter.report(context, uiHandler, e, "FreeActivity/2")
        }
    }

     /**
      * Puts back the items and doodles kept by saveState, then rescales each text, sticker and
      * watermark item to the new canvas size. Saved items are added only while photoView is still
      * empty, so reattaching onto a live view does not duplicate them; the saved list is emptied
      * either way. Progress goes out as step 21 plus the item's index.
      */
     fun restoreItems() {

        if (savedItems != null) {
            if (savedItems!!.size > 0) {
                if (photoView.getItemsSize() == 0) {
                    for (item in savedItems!!) {
                        // Non-text items are added unselected; text items keep their selection
                        // flag.
                        if (item !is TextItem) {
                            item.setChecked(false)
                        }
                        photoView.addItem(item)
                    }
                    if (context is EditorActivity) {
                        val editorActivity = context as EditorActivity
                        editorActivity.refreshMenus()
                    }
                }
                savedItems!!.clear()
            } else {
                // An empty saved list still refreshes the EditorActivity's menus and doodle state;
                // a null list does nothing here.
                if (context is EditorActivity) {
                    val editorActivity = context as EditorActivity
                    editorActivity.refreshMenus()
                    editorActivity.notifyDoodleChanged()
                }
            }
        }

        if (savedDoodles != null && savedDoodles!!.size > 0) {
            // Saved doodles go back only into an empty doodle list, and are cleared afterwards
            // either way. Drawn on the old canvas, they join the layer at its old size and move with its new one.
            if (doodleView != null && doodleView.getDoodleList().size == 0) {
                doodleView.addStrokes(savedDoodles!!, ImageContainer.getInstance().doodleWidth, ImageContainer.getInstance().doodleHeight,
                        layoutView.layoutParams.width, layoutView.layoutParams.height)
            }
            savedDoodles!!.clear()
        }

        val needSortList = ArrayList<Pair<Int, BaseItem>>()
        Collections.sort(needSortList, Comparator { first, second ->
            if (first.first < second.first) 1 else -1
        })

        for (pair in needSortList) {
            val baseItem = pair.second
            baseItem.isChecked = false
            photoView.addItem(baseItem)
        }

        var i = 0
        val count = photoView.getItemCount()
        while (i < count) {
            val item = photoView.getItem(i)
            // Text items: the offset is recomputed around the pivot, the size updated, background
            // info stored in the container reapplied, and the transform rebuilt with the scale
            // multiplied by the ratios. The ratios use the base size as it stands before setWidth
            // and setHeight run.
            if (item is TextItem) {
                val oldOffsetX = item.getOffsetXRatio()
                val oldOffsetY = item.getOffsetYRatio()
                // The box's pivot (its centre) is rescaled by the ratio of the new layout size to the
                // item's old size, so a text keeps its relative spot. Example: old width 500 and new
                // 1000 give a ratio of 2, so a pivot at 40 + 50 goes to 180, the offset to 130.
                val ratioX = layoutView.layoutParams.width / item
                    .baseWidth.toFloat()
                val ratioY = layoutView.layoutParams.height / item
                    .baseHeight.toFloat()
                val offsetX = (oldOffsetX + item.pivotX) * ratioX - item.pivotX
                val offsetY = (oldOffsetY + item.pivotY) * ratioY - item.pivotY

                item.setWidth(layoutView.layoutParams.width)
                item.setHeight(layoutView.layoutParams.height)

                // Background info is looked up by the item's position i on the items layer, so it
                // matches only while the order is the same as when it was stored; all stored info
                // is cleared after the loop.
                val containerInfo = ImageContainer.getInstance().getTextItemBackgroundInfo(i)
                if (containerInfo != null) {
                    item.backgroundType = 1
                    item.backgroundEnabled = if (containerInfo.enabled) 1 else 0
                    item.backgroundVisible = containerInfo.visible
                    item.backgroundKind = containerInfo.kind
                    item.fontName = containerInfo.fontName
                }

                item.applyPadding()
                // Moves the item back by its old offset before applyTransform receives the
                // rescaled offset computed above.
                item.translate(-oldOffsetX, -oldOffsetY)
                item.applyTransform(item.getScale() * ratioX, item.getScale() * ratioY, item.getRotation(), offsetX, offsetY)
                item.refreshWipeout()

            } else if (item is StickerItem) {
                // Offsets are scaled only for a positive base size, so a zero base is never
                // divided by. Example: offset 100, base width 500 and canvas width 750 give 150.
                if (item.baseWidth > 0
                    && item.baseHeight > 0
                ) {
                    val oldOffsetX = item.getOffsetXRatio()
                    item.setOffsetXRatio(oldOffsetX * (layoutView.layoutParams.width / item.baseWidth.toFloat()))
                    val oldOffsetY = item.getOffsetYRatio()
                    item.setOffsetYRatio(oldOffsetY * (layoutView.layoutParams.height / item.baseHeight.toFloat()))
                }
                item.setWidth(layoutView.layoutParams.width)
                item.setHeight(layoutView.layoutParams.height)
                item.reload()

            } else if (item is WatermarkItem) {
                if (item.baseWidth > 0
                    && item.baseHeight > 0
                ) {
                    val oldOffsetX = item.offsetXRatio
                    item.offsetXRatio = oldOffsetX * (layoutView.layoutParams.width / item.baseWidth.toFloat())
                    val oldOffsetY = item.offsetYRatio
                    item.offsetYRatio = oldOffsetY * (layoutView.layoutParams.height / item.baseHeight.toFloat())
                }
                item.setWidth(layoutView.layoutParams.width)
                item.setHeight(layoutView.layoutParams.height)
                item.onBackPressed(false)
            }

            photoHandler.sendStep(i + 21, 0)
            i++
        }

        ImageContainer.getInstance().clearTextItemBackgroundInfo()
    }

    /**
     * Makes one CustomGridItem per selected photo. When the number of grid items on photoView
     * differs from the photo count, all are deleted and rebuilt, with shapes from the first entry
     * of gridLayouts and masks and transforms from the layout descriptor for layoutIndex. When the
     * counts match, the items are kept and only their labels refreshed. Either way one
     * FreeBitmapItem per grid item is appended to freeBitmaps, in the order getCustomGridItems
     * returns them.
     */
    private fun loadCustomGridItems() {
        if (photoView.getCustomGridItems().size != selectedPics.size) {
            photoView.delCustomGridItems()
            val svgPath = gridLayouts!![0]
            val shapes = BitmapLoader.getInstance().loadLayout(context, svgPath, selectedPics.size)
            val isPicBorder = ImageContainer.getInstance().isPicBorder

            val gridLayout = LayoutResourcesViewModel.getCustomGridLayout(layoutIndex)
            gridLayout?.customLayout?.forEach {
                Logger.debug("apply mask $it")
            }

            // Items are made from the last photo down to the first, each taking shapes[i] and
            // selectedPics[i], so shapes must hold at least as many entries as there are photos.
            for (i in selectedPics.size-1 downTo  0){
                val customGridItem = CustomGridItem(context)
                // photos beyond the layout's masks fall back to the first mask
                val maskIndex = if (i > (gridLayout?.customLayout?.size
                        ?: 0) - 1) 0 else i
                // Example: a layout with 3 masks and 5 photos gives photos 3 and 4 mask 0; a
                // missing layout counts as no masks, so every photo gets mask 0.
                customGridItem.setMaskIndex(maskIndex)

                var label = gridLayout?.customLayout?.get(maskIndex)?.note ?: ""
                customGridItem.insetByScale = isPicBorder
                label = gridLayout?.customLayout?.get(maskIndex)?.note?.let {
                    it
                } ?: ""
                // The label is the mask's note with .png turned into .svg; applyBitmaps finds the
                // mask through this label via resolveSvgPath.
                customGridItem.label = label
                customGridItem.label = customGridItem.label.replace(".png", ".svg")

                val data = gridLayout?.customLayout?.get(maskIndex)
                if (data != null) {
                    // Every field of the mask entry and the layout size is required: a missing one
                    // throws, which load reports as error 142. The length is truncated to an Int,
                    // and the first two center values form a pair.
                    val allDataScale = data!!.scale!!
                    val centerValues = data!!.center!!
                    val allDataCenter: Pair<Float, Float> = Pair(centerValues.get(0), centerValues.get(1))
                    val allDataRotation = data!!.angle!!
                    val allDataTranslateDegree = data!!.length!!.toInt()
                    val svgBound : Pair<Int, Int>  = Pair(gridLayout!!.size!!.get(0), gridLayout!!.size!!.get(1))
                    customGridItem.setTransformData(SvgMaskRenderer.SVGMaskConfig(allDataScale, allDataCenter, allDataRotation, allDataTranslateDegree, svgBound))
                }

                customGridItem.setWidth(layoutView.layoutParams.width)
                customGridItem.setHeight(layoutView.layoutParams.height)
                customGridItem.setTransform(shapes!![i])
                customGridItem.setBoundsHelper(selectedPics[i])
                // -1 marks the scale as not yet computed, so applyBitmaps works it out from the
                // mask on first attach.
                customGridItem.bitmapScale = -1f
                photoView.addItem(customGridItem)
            }
        } else {
            val layout = LayoutResourcesViewModel.getCustomGridLayout(layoutIndex)
            if (layout != null) {
                val customGridItems = photoView.getCustomGridItems()
                if (customGridItems != null) {
                    for (item in customGridItems) {
                        if (item is CustomGridItem) {
                            // Labels follow each item's stored mask index, which must exist in the
                            // current layout's mask list.
                            val index = item!!.getMaskIndex()
                            var label = layout?.customLayout?.get(index)?.note ?: ""
                            label = layout?.customLayout?.get(index)?.note?.let {
                                it
                            } ?: ""
                            item.setLabel(label)
                            item.label = item.label.replace(".png", ".svg")
                        }
                    }
                }
            }
        }

        val customGridItems = photoView.getCustomGridItems()
        for (item in customGridItems) {
            item as CustomGridItem

            // Each bitmap entry records the screen width and the item's bounds helper, and the
            // item records the screen size it was loaded at.
            freeBitmaps.add(FreeBitmapItem(screenWidth, screenWidth, item.getBoundsHelper()))
            item.loadedScreenWidth = screenWidth
            item.loadedScreenHeight = screenHeight
        }
    }


    /**
     * Prepares each photo's bitmap on a GlobalScope coroutine, so the work is not tied to any
     * lifecycle. For each entry in order it takes the bitmap, makes a thumbnail, applies the
     * current filter and stores both, sending step 36 plus four per photo (36, 40, 44 and so on).
     * The first null or recycled bitmap stops the loop and sends message 703 with that photo's
     * name to uiHandler; success sends MSG_LOADED to photoHandler.
     */
    private fun loadPicBitmaps() {
        GlobalScope.launch (Dispatchers.Default){
            // With nothing to load, the done message is sent at once.
            if (freeBitmaps.isEmpty()) {
                photoHandler.sendEmptyMessage(LoaderHandler.MSG_LOADED)
                return@launch
            }

            val layout = LayoutResourcesViewModel.getCustomGridLayout(layoutIndex)
            if (layout != null) {
                // The mask map is built at the canvas size set by layoutPhotoView; without a
                // layout descriptor the previous map stays.
                bitmapCache = getLayoutHelper().buildMaskMap(layoutView.layoutParams.width, layoutView.layoutParams.height, layout)
            }
            var j: Int = 0
            try {
                val size = freeBitmaps.size
                var failed = false
                do {
                    // j is raised only after an entry succeeds, so on a break it still points at
                    // the failing photo, which the message below names.
                    if (j >= size) {
                        break
                    }
                    val entry = freeBitmaps.get(j)
                    var bitmap = entry.getBitmap()
                    if (bitmap == null || bitmap.isRecycled()) {
                        failed = true
                        break
                    }

                    // the thumbnail is taken before the filter is applied
                    var thumbnail = BitmapProcessor.process(bitmap, 5)
                    // Only entries with a matching selected photo are filtered; a null or recycled
                    // filter result counts as a failure.
                    if (selectedPics != null && j < selectedPics.size) {
                        bitmap = FilterHelper.applyFilter(FilterHelper.createCurrentFilter(context), bitmap, entry.params)
                        if (bitmap == null || bitmap.isRecycled()) {
                            failed = true
                            break
                        }
                    }
                    entry.bitmap = bitmap
                    entry.thumbnail = thumbnail
                    photoHandler.sendStep(j * 4 + 36, 0)
                    j++
                } while (true)
                if (failed) {
                    // tell the UI which photo could not be loaded
                    val m = Message.obtain()
                    m.what = 703
                    m.obj = freeBitmaps[j].params.name
                    uiHandler.sendMessage(m)
                } else {
                    photoHandler.sendEmptyMessage(LoaderHandler.MSG_LOADED)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                // tell the UI which photo could not be loaded
                val m = Message.obtain()
                m.what = 703
                // getOrNull sends a null name instead of throwing again if j is past the end of
                // the list.
                m.obj = freeBitmaps.getOrNull(j)?.params?.name
                uiHandler.sendMessage(m)
            }
        }
    }

    /**
     * Gives each grid item its bitmap, thumbnail and mask, pairing grid item i with freeBitmaps
     * entry i. Items with no bitmap or no cached mask for their label are skipped and left as they
     * are. It needs loadPicBitmaps to have filled bitmapCache and the entries first.
     */
    private fun applyBitmaps() {
        var i = 0
        for (item in photoView.getCustomGridItems()) {
            item as CustomGridItem
            val source = freeBitmaps[i].bitmap
            var maskItem = bitmapCache[getLayoutHelper().resolveSvgPath(item.label)]
            if (source != null && maskItem != null) {
                item.setMaskSource(maskItem)
                var boundsHelper = item.getBoundsHelper()

                item.setTransformData(freeBitmaps[i].transformData)
                // A bounds helper flagged as transformed forces the mask scale to be computed
                // again, and the flag is consumed.
                if (boundsHelper.transformed) {
                    boundsHelper.transformed = false
                    item.bitmapScale = -1f
                }

                val itemWidth = layoutView.layoutParams.width
                val itemHeight = layoutView.layoutParams.height
                val maskW = maskItem.maskBitmap.width
                val maskH = maskItem.maskBitmap.height

                // For a new scale, the mask's longer side is matched to the stroke-width share of
                // the item's base size on that side, with 16 density insets added to the mask,
                // then multiplied by 1 plus long side over short side over 10.
                if (item.bitmapScale == -1f) {
                    var scale = 1f
                    if (maskH > maskW) {
                        scale = ((item.getTransform()!!.strokeWidth * item.baseHeight) / (maskH + 16 * item.densityInset))
                        scale *= (1 + maskH / maskW / 10).toFloat()
                    } else {
                        scale = (item.getTransform()!!.strokeWidth * item.baseWidth) / (maskW + 16 * item.densityInset)
                        scale *= (1 + maskW / maskH / 10).toFloat()
                    }

                    item.bitmapScale = scale
                    item.scaledInset = scale
                } else if (item.baseWidth != itemWidth || item.baseHeight != itemHeight) {
                    val ratio = itemWidth / screenWidth.toFloat()
                    item.scaledInset = item.bitmapScale * ratio
                }

                // Offsets are scaled by new over base size, then reset to zero and applied as one
                // translation.
                val oldOffsetX = item.offsetXRatio
                val oldOffsetY = item.offsetYRatio
                val ratioX = itemWidth / item.baseWidth.toFloat()
                val ratioY = itemHeight / item.baseHeight.toFloat()
                val offsetX = oldOffsetX * ratioX
                val offsetY = oldOffsetY * ratioY
                item.offsetXRatio = 0f
                item.offsetYRatio = 0f
                item.translate(offsetX, offsetY)
                item.setWidth(itemWidth)
                item.setHeight(itemHeight)
                // The thumbnail becomes the overlay; the filtered bitmap and the mask are set as
                // the item's bitmaps.
                item.setOverlayBitmap(freeBitmaps[i].thumbnail)
                item.setBitmaps(source, false, maskItem.maskBitmap)
                item.updateLayout()
                item.isChecked = false
            }
            i++
        }
    }

    /**
     * Builds the background view once; later calls do nothing while bgImageView is set. It is
     * sized to the canvas and takes the stored colour, shape and pattern indexes from
     * ImageContainer. A stored image path whose file no longer exists is cleared from the
     * container so the colour or pattern is used; an existing one is loaded as the background.
     */
    private fun setupBackground() {
        if (bgImageView == null) {

            layoutWidth = layoutView.layoutParams.width
            layoutHeight = layoutView.layoutParams.height
            var bgPath : String? = ImageContainer.getInstance().bgPath
            var customBackground = false
            bgColor = ImageContainer.getInstance().bgColor
            bgShapeIndex = ImageContainer.getInstance().bgShapeIndex
            bgPattern0 = ImageContainer.getInstance().bgPattenIndex0
            bgPattern1 = ImageContainer.getInstance().bgPattenIndex1

            if (bgPath != null) {
                if (BitmapLoader.getInstance().exists(bgPath)) {


                    // The path is written back only with storage permission, but customBackground
                    // is set whether or not permission is granted.
                    if (hasStoragePermission()) {
                        ImageContainer.getInstance().bgPath = bgPath
                    }
                    customBackground = true

                } else {
                    ImageContainer.getInstance().bgPath = null
                    ImageContainer.getInstance().bgPathSrc = null
                }
            }

            bgImageView = BackgroundImageView(context, layoutWidth, layoutHeight)
            bgImageView.setColorOrPattern(false, 0, bgColor, bgPattern0, bgPattern1) // the colour under an image too, as the save fills it

            if (customBackground) {
                val type = ImageContainer.getInstance().bgType
                // Types 3 and 5 load the image with false as the second argument, every other type
                // with true.
                if (type == 3 || type == 5) {
                    bgImageView.loadImage(bgPath!!, false)
                } else {
                    bgImageView.loadImage(bgPath!!, true)
                }
                bgImageView.setIsNotShape(true)
                bgImageView.setBackgroundType(type)

            } else {

                bgImageView.setIsNotShape(true)
                // Without an image, the colour or pattern is drawn with the first flag true and
                // the background type set to 1.
                bgImageView.setColorOrPattern(true, 0, bgColor, bgPattern0, bgPattern1)
                bgImageView.setBackgroundType(1)
            }
            // Type 2 also refreshes the background view, whether or not an image was loaded.
            if (ImageContainer.getInstance().bgType == 2) {
                refreshBackgroundView(true)
            }

            // isNoBg hides the background through setBackgroundHidden, which calls the base
            // onBackPressed with true.
            if (ImageContainer.getInstance().isNoBg) {
                setBackgroundHidden(true)
            }
        }
    }

    /**
     * Puts the loaded canvas on screen: the background view into bgChanger, bitmaps onto grid
     * items, the photo and doodle views into mergerLayout, and the inflated layout into
     * canvasLayout. Android refuses to add a view that still has a parent, so each view is
     * detached from its old parent first. Nothing happens after release has set isDetached.
     */
    override fun attachToLayout(canvasLayout: RelativeLayout, parentTouchListener: View.OnTouchListener, parentOnClickListener: View.OnClickListener) {
        if (this.isDetached) {
            return
        }

        if (bgImageView != null && this.bgChanger != null) {
            if (this.bgChanger.getChildCount() == 0) {
                this.bgChanger.removeAllViews()

                // removeAllViews empties the whole old parent, not only the background view.
                val bgParent = bgImageView.getParent()
                (bgParent as? ViewGroup)?.removeAllViews()
                this.bgChanger.addView(bgImageView)
            }

        }


        photoHandler.sendStep(80, 0)


        applyBitmaps()

        photoView.setClearOnDeatch(false) // a refit takes the items layer off the window and back: its items stay
        val parentView = photoView.getParent()
        (parentView as? ViewGroup)?.removeAllViews()

        // Without mergerLayout the problem is reported as 191 and attaching stops here.
        if (mergerLayout == null) {
            ErrorReporter.report("191", context, true)
            return
        }

        mergerLayout.addView(photoView)

        var parent = doodleView.getParent()
        (parent as? ViewGroup)?.removeView(doodleView)
        // The doodle view is added after the photo view, so it is drawn above it.
        mergerLayout.addView(doodleView)

        var params = canvasLayout.getLayoutParams() as RelativeLayout.LayoutParams
        // The canvas layout's bottom margin comes from a dimension; its other margins become 0.
        params.setMargins(0, 0, 0, context.getResources().getDimension(R.dimen.photo_mottoBnigram_tuoyalegrem).toInt())

        canvasLayout.setLayoutParams(params)
        canvasLayout.removeAllViews()
        canvasLayout.addView(layoutView)
        photoView.setClearOnDeatch(true)

        // The wipe-out view is moved into the new layout and starts hidden.
        if (wipeOutDelegate != null) {
            val wipeOutParent = wipeOutDelegate.getViewParent()
            val wipeOutView = wipeOutDelegate.getView()
            (wipeOutParent as? ViewGroup)?.removeView(wipeOutView)
            layoutView.addView(wipeOutView)
            wipeOutView.visibility = View.GONE
        }

    }

    /**
     * Marks the loader detached so a later attachToLayout returns at once, empties the layout and
     * recycles the prepared bitmaps.
     */
    override fun release() {
        this.isDetached = true
        layoutView?.removeAllViews()
        recycleBitmaps()
    }

    private fun recycleBitmaps() {
        // freeBitmaps is locked while its entries are recycled and the list cleared.
        synchronized(freeBitmaps) {
            for (item in freeBitmaps) {
                item?.recycle()
            }
            freeBitmaps.clear()

        }

    }

    /**
     * Stores what the next loader needs to rebuild the canvas: all items of photoView and a copy
     * of the doodles, both into ImageContainer, plus the doodle layer's size so restoreItems can
     * scale the doodles to the new canvas. Items are appended to savedItems; restoreItems empties
     * that list after adding them back.
     */
    override fun saveState() {

        if (savedDoodles == null) {
            savedDoodles = ArrayList()
        }
        if (photoView != null) {

            if (savedItems == null) {
                savedItems = ArrayList()
            }
            photoView.clearSelectedStatus() // the rebuilt canvas selects nothing: a text kept selected would show its frame with no selection behind it
            val container = photoView.items
            savedItems!!.addAll(container)
            ImageContainer.getInstance().items = savedItems
        }
        if (doodleView != null) {
            // Doodles are copied, not moved: the layer keeps them, so a new canvas size moves them with it.
            if (doodleView.getDoodleList().size > 0) {
                val list = doodleView.getDoodleList()
                savedDoodles!!.addAll(list)
                ImageContainer.getInstance().doodleList = savedDoodles
                ImageContainer.getInstance().setDoodleSize(doodleView.viewWidth, doodleView.viewHeight)
            }
        }
    }


    // The base loader's state under the names this loader uses.
    private var isFreeMode get() = freeMode; set(value) { freeMode = value }
    private var context get() = activity; set(value) { activity = value }
    private var selectedPics get() = imageParams; set(value) { imageParams = value }
    private var photoHandler get() = loaderHandler; set(value) { loaderHandler = value }
    private var savedItems get() = items; set(value) { items = value }
    private var savedDoodles get() = doodles; set(value) { doodles = value }
    private var bgPattern0 get() = pattenIndex0; set(value) { pattenIndex0 = value }
    private var bgPattern1 get() = pattenIndex1; set(value) { pattenIndex1 = value }
    private var bgShapeIndex get() = shapeIndex; set(value) { shapeIndex = value }
    private var gridLayouts get() = layoutTemplate; set(value) { layoutTemplate = value }
    private var layoutView get() = contentLayout; set(value) { contentLayout = value }
    private var bgChanger get() = backgroundChanger; set(value) { backgroundChanger = value }
    private var bgImageView get() = backgroundView; set(value) { backgroundView = value }
    private var isDetached get() = released; set(value) { released = value }
    private var layoutWidth get() = bgWidth; set(value) { bgWidth = value }
    private var layoutHeight get() = bgHeight; set(value) { bgHeight = value }
    /**
     * An unset layout package is read as an empty index.
     */
    private val layoutIndex get() = layoutPackage ?: ""
    private fun showError(code: Int) = reportError(code)
    private fun setBackgroundHidden(hidden: Boolean) = onBackPressed(hidden)
    /**
     * Used by layoutPhotoView as the height added to the logo view's own height.
     */
    private fun statusBarHeight() = logoPadding
    private fun hasStoragePermission() = PermissionUtil.hasStoragePermission(activity)

    /**
     * Returns the lazily created renderer, which builds the mask map and resolves a label to its
     * key.
     */
    private fun getLayoutHelper(): SvgMaskRenderer {
        return maskRenderer
    }
}
