/*
 * Shows the home feature menu and turns each tap on its cards and icons into a call on the shared
 * main-page controller. The view is inflated into viewBinding in onCreateView, and onViewCreated
 * sends a display stat and wires every click listener. Each open* handler first checks that the
 * controller exists and is not blocked, then sends a click stat with its own Position and asks the
 * controller to open its page. When that check fails the tap does nothing. The store icon is the
 * exception: it always starts the store, and only its mode reset depends on that check.
 */
package com.bravonex.app.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bravonex.app.MainPageActivity
import com.bravonex.app.databinding.FeatureMenuBinding
import com.bravonex.app.store.ui.StoreActivity
import com.bravonex.baselib.stat.event.StatsEvent
import com.bravonex.cloudlib.sns.main.MainBaseFragment

class HomepageMainFragment : MainBaseFragment() {

    /**
     * Set in onCreateView; reading it before then throws, which is why the listeners are attached
     * only in onViewCreated.
     */
    private lateinit var viewBinding: FeatureMenuBinding
    
    /**
     * Always false, so this fragment claims no back press for itself.
     */
    override fun isBackHandled(): Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        viewBinding = FeatureMenuBinding.inflate(inflater, container, false)
        return viewBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Sent each time the view is created, so coming back to a rebuilt view counts as a new
        // display.
        StatsEvent(
            StatsEvent.Module.HOME,
            StatsEvent.Action.DISPLAY,
            StatsEvent.Function.MAIN_FUNC,
            StatsEvent.Position.OTHER
        ).send()

        viewBinding.featureSettingsText.setOnClickListener {
            openSettings()
        }

        viewBinding.editCard.setOnClickListener {
            openEdit()
        }
        viewBinding.gridCard.setOnClickListener {
            openGrid()
        }
        viewBinding.scrapbookLayout.setOnClickListener { openScrapbook() }
        viewBinding.multiLayout.setOnClickListener { openBatch() }
        viewBinding.posterLayout.setOnClickListener { openPoster() }
        viewBinding.storeIcon.setOnClickListener {
            // a pack used from this store lays out a collage, whichever card was used last (the store's own reset is for type 12),
            // unless a card's picker is still opening
            if (mainPageController?.isBlocked == false) {
                com.bravonex.app.common.EditorConfig.editMode = 0
                com.bravonex.app.release.ImageContainer.getInstance().setBatchProcessingMode(false)
            }
            // Runs whether the controller is blocked, unblocked or absent; only the reset above
            // depends on it.
            StoreActivity.startWithOptions(activity, -1, 2, true, false, false, MainPageActivity::class.java, false, 0)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun openSettings() {
        // Copied to a local so that, after the isBlocked == false check (which also rules out
        // null), the compiler can smart-cast it to non-null for the call below.
        val mainPageController = mainPageController
        if (mainPageController?.isBlocked == false) {
            // The stat is sent only on the unblocked path, so blocked taps are never counted.
            StatsEvent(StatsEvent.Module.SETTING, StatsEvent.Action.CLICK, StatsEvent.Function.OTHER, StatsEvent.Position.OTHER).send()
            mainPageController.setSettingsEnabled(false)
        }
    }

    private fun openGrid() {
        val mainPageController = mainPageController
        if (mainPageController?.isBlocked == false) {
            StatsEvent(
                StatsEvent.Module.MAIN_FUNC,
                StatsEvent.Action.CLICK,
                StatsEvent.Function.MAIN_FUNC,
                StatsEvent.Position.GRID
            ).send()
            // The stat goes out before the navigation call, so it is already recorded even if
            // opening the page throws.
            mainPageController.openGridPage()
        }
    }

    private fun openEdit() {
        val mainPageController = mainPageController
        if (mainPageController?.isBlocked == false) {
            StatsEvent(
                StatsEvent.Module.MAIN_FUNC,
                StatsEvent.Action.CLICK,
                StatsEvent.Function.MAIN_FUNC,
                StatsEvent.Position.EDIT
            ).send()
            mainPageController.openEditPage()
        }
    }

    private fun openScrapbook() {
        val mainPageController = mainPageController
        if (mainPageController?.isBlocked == false) {
            StatsEvent(
                StatsEvent.Module.MAIN_FUNC,
                StatsEvent.Action.CLICK,
                StatsEvent.Function.MAIN_FUNC,
                StatsEvent.Position.SCRAPBOOK
            ).send()
            mainPageController.openScrapbookPage()
        }
    }

    private fun openBatch() {
        val mainPageController = mainPageController
        if (mainPageController?.isBlocked == false) {
            StatsEvent(
                StatsEvent.Module.MAIN_FUNC,
                StatsEvent.Action.CLICK,
                StatsEvent.Function.MAIN_FUNC,
                StatsEvent.Position.BATCH
            ).send()
            mainPageController.openBatchPage()
        }
    }

    private fun openPoster() {
        val mainPageController = mainPageController
        if (mainPageController?.isBlocked == false) {
            StatsEvent(
                StatsEvent.Module.MAIN_FUNC,
                StatsEvent.Action.CLICK,
                StatsEvent.Function.MAIN_FUNC,
                StatsEvent.Position.POSTER
            ).send()
            mainPageController.openPosterPage(-1, -1, null)
        }
    }
}
