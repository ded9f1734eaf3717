/*
 * Coordinates a WipeOutSurfaceView with the currently selected item: it owns the view, shows or
 * hides it as the selection changes, and passes undo, redo, reset and brush width through to it.
 * When a sticker is selected, the sticker's size, scale, flip, rotation and position are copied
 * into the view so strokes can be tested against it. When the selection leaves a sticker, that
 * sticker receives the committed strokes before the view is cleared. Results go back to the owner
 * through DelegateCallback, and state changes lock on this delegate.
 */
package com.bravonex.app.release.sticker.wipeout

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import com.bravonex.app.release.BaseItem
import com.bravonex.app.release.StickerItem

class WipeOutDelegate(private val activity: Activity, private val callback: DelegateCallback) : WipeOutSurfaceView.DoodleListener {
    private val view: WipeOutSurfaceView = WipeOutSurfaceView(activity, this)
    private var targetItem: BaseItem? = null
    private var stickerSelected = false

    val isStickerSelected: Boolean
        get() = stickerSelected

    fun setLayoutParams(params: ViewGroup.LayoutParams) {
        view.layoutParams = params
    }

    fun getViewParent(): ViewParent? {
        return view.parent
    }

    fun getView(): WipeOutSurfaceView {
        return view
    }

    /**
     * Example: moving from sticker A to a non-sticker item sets stickerSelected to false, gives A
     * the view's size and its visible strokes, then clears and hides the view. While the activity
     * is finishing the fields still change but the view is left alone.
     */
    fun updateTargetItem(item: BaseItem?) {
        synchronized(this) {
            val oldItem = targetItem
            stickerSelected = item is StickerItem
            targetItem = item
            if (!activity.isFinishing()) {
                if (stickerSelected) {
                    if (targetItem is StickerItem) {
                        val item: StickerItem = (targetItem as StickerItem?)!!
                        val targetWidth: Int = view.width
                        val targetHeight: Int = view.height
                        val width: Int = item.bitmap?.width ?: 0
                        val height: Int = item.bitmap?.height ?: 0
                        val scaleX: Float = item.scale
                        // Uniform scale: the Y scale reuses the item's single scale value.
                        val scaleY: Float = scaleX
                        // Position is translation plus offset on each axis; a sticker without a
                        // bitmap reports a size of 0 by 0.
                        view.setTargetAttribute(width, height, scaleX, scaleY, item.isFlipped, item.rotation, item.translateX + item.offsetX, item.translateY + item.offsetY)
                    }
                    view.setTargetItem(targetItem)
                } else {
                    // snapshotDoodles(true) keeps only strokes up to the undo position, so undone
                    // strokes are not passed on; this must run before clearDoodles empties the
                    // list.
                    if (oldItem is StickerItem) oldItem.init(view.width, view.height, view.snapshotDoodles(true))
                    view.clearDoodles()
                    view.setTargetItem(null)
                }
                view.visibility = (if (stickerSelected) View.VISIBLE else View.GONE)
            }
        }
    }

    fun undo(): Boolean {
        synchronized(this) { return view.undo() }
    }

    fun canUndo(): Boolean {
        return view.canUndo()
    }

    fun redo(): Boolean {
        synchronized(this) { return view.redo() }
    }

    fun canRedo(): Boolean {
        return view.canRedo()
    }

    fun hasActiveDoodle(): Boolean {
        return view.hasActiveDoodle()
    }

    fun setDoodleWidth(width: Float) {
        view.currentDoodleWidth = width
    }

    /**
     * The owner's onReset runs inside the lock, after the view and selection are already cleared.
     */
    fun reset() {
        synchronized(this) {
            clearState()
            callback.onReset()
        }
    }

    fun clearState() {
        synchronized(this) {
            stickerSelected = false
            targetItem = null
            view.setTargetItem(null)
            view.clearDoodles()
            if (!activity.isFinishing()) {
                view.visibility = View.GONE
            }
        }
    }

    /**
     * Takes the same path as selecting a non-sticker item, so a sticker being left gets its
     * strokes before onTargetCleared fires.
     */
    fun detachItem() {
        synchronized(this) {
            updateTargetItem(null)
            callback.onTargetCleared()
        }
    }

    /**
     * The view calls this after every finished stroke, including strokes it discarded for lying
     * outside the target.
     */
    override fun onDoodleAdded() {
        if (targetItem == null || targetItem is StickerItem) {
            callback.onDoodleCommitted()
        }
    }

    interface DelegateCallback {
        fun onReset()

        fun onTargetCleared()

        fun onDoodleCommitted()
    }
}
