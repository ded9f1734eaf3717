/*
 * Top action panel for the sticker wipe-out mode. It sets its title and receives reset, undo, redo
 * and detach actions from the base panel through ActionCallback, forwarding each one to a
 * WipeOutDelegate. Every action is dropped while the delegate reports a stroke in progress. After
 * an undo or redo the panel refreshes its buttons from the delegate's results.
 */
package com.bravonex.app.release.sticker.wipeout

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bravonex.app.R
import com.bravonex.app.release.AbstractFragmentActionPanel

class FragmentStickerWipeOutTopPanel : AbstractFragmentActionPanel(), AbstractFragmentActionPanel.ActionCallback {

    /**
     * Held only in this field, not in the arguments Bundle, so an instance made other than through
     * newInstance has no delegate and every action does nothing until setDelegate is called.
     */
    private var wipeOutDelegate: WipeOutDelegate? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registered before the base class builds the view, so actions are routed here from the
        // start.
        setActionCallback(this@FragmentStickerWipeOutTopPanel)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    fun setDelegate(delegate: WipeOutDelegate) {
        wipeOutDelegate = delegate
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        titleView()?.text = resources.getText(R.string.photo_odnu_resare_rekcits)

        refreshButtons()
    }

    fun resetDoodle() {
        wipeOutDelegate?.reset()
    }

    fun refreshButtons() {
        wipeOutDelegate?.apply {
            // Argument order is redo first, then undo, the same order onUndo and onRedo use.
            updateButtons(canRedo(), canUndo())
        }
    }

    override fun onReset() {
        wipeOutDelegate?.run {
            if (!hasActiveDoodle()) {
                reset()
            }
        }
    }

    override fun onUndo() {
        wipeOutDelegate?.run {
            if (!hasActiveDoodle()) {
                // An undo always leaves something to redo, so redo is enabled unconditionally;
                // undo stays enabled only if undo() reports more history.
                updateButtons(true, undo())
            }
        }

    }

    override fun onRedo() {
        wipeOutDelegate?.run {
            if (!hasActiveDoodle()) {
                updateButtons(redo(), true)
            }
        }

    }

    override fun onDetachTarget() {
        wipeOutDelegate?.run {
            if (!hasActiveDoodle()) {
                detachItem()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        @JvmStatic
        fun newInstance(delegate: WipeOutDelegate): FragmentStickerWipeOutTopPanel {
            val fragment = FragmentStickerWipeOutTopPanel()
            fragment.setDelegate(delegate)
            return fragment
        }
    }

}
