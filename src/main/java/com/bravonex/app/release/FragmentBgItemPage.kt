/*
 * Shows one page of background thumbnails as a grid of square cells and keeps one of them marked.
 * newInstance stores the page before any view exists; onCreateView finds the grid and calls
 * refresh, which rebuilds every cell from page.items. A tap first clears the mark on the other
 * pages the pager's adapter holds, then marks its own cell. updateInfo stores newly fetched remote
 * info on the page and rebinds, so later taps can send it.
 */
package com.bravonex.app.release

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bravonex.app.R
import com.bravonex.app.release.model.BgPageItem
import com.bravonex.app.release.model.BgViewModel
import com.bravonex.app.release.model.ItemKind
import com.bravonex.app.resources.background.BeiJingResourcesInfo
import com.bravonex.baselib.common.CommonBaseFragment

/**
 * One page (up to 10 thumbnails) of the background pager of FragmentBgListSub. A tap sends the
 * item with its pack to BgViewModel's selectedChannel, where FragmentBgListSub applies it.
 */
class FragmentBgItemPage : CommonBaseFragment() {
    private var page: BgPageItem? = null
    private var position = 0
    /**
     * Index into page.items of the marked cell; -1 marks none, and other pages reset theirs to -1
     * when a cell here is tapped.
     */
    private var selected = -1
    private var grid: ViewGroup? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.bg_item_page, container, false)
        grid = view.findViewById(R.id.bg_page_grid)
        refresh()
        return view
    }

    /** Binds the page's thumbnails again (after its pack was downloaded, or on showing). */
    fun refresh() {
        // Before onCreateView, or with no page or items, refresh does nothing; the view's creation
        // binds them later.
        val grid = grid ?: return
        val items = page?.items ?: return
        // Every refresh rebuilds all cells from scratch, so repeated calls never stack duplicates.
        grid.removeAllViews()
        val size = resources.getDimension(R.dimen.photo_meti_gb_lianbmuht_dirg).toInt()
        for ((index, item) in items.withIndex()) {
            val cell = layoutInflater.inflate(R.layout.photo_meti_gb_lianbmuht, grid, false)
            cell.layoutParams = ViewGroup.LayoutParams(size, size)
            val thumb = cell.findViewById<ImageView>(R.id.bgthumb)
            // Header items show a bundled drawable; other items load their file path through
            // Glide, and an empty path leaves the cell's image as inflated.
            if (item.type == ItemKind.HeaderKind.code) {
                thumb.setImageResource(item.thumbnailId)
            } else if (item.imagePath.isNotEmpty()) {
                Glide.with(this).load(item.imagePath).into(thumb)
            }
            cell.findViewById<View>(R.id.gridselected).visibility = if (index == selected) View.VISIBLE else View.GONE
            cell.setOnClickListener {
                // pages are kept by the pager's adapter, also those swiped out of the fragment manager
                ((view?.parent as? ViewPager)?.adapter as? FragmentBgListSub.BgPagerAdapter)?.pages?.values
                    ?.filter { it !== this && it.selected >= 0 }?.forEach { it.selected = -1; if (it.isAdded) it.refresh() }
                // The tapped cell is marked by rebuilding the whole page rather than by changing
                // one view.
                selected = index
                refresh()
                // Without remoteInfo the cell is still marked, but nothing is sent.
                val info = page?.remoteInfo ?: return@setOnClickListener
                ViewModelProviders.of(requireActivity()).get(BgViewModel::class.java)
                    .selectedChannel.offer(Pair(item, info))
            }
            grid.addView(cell)
        }
    }

    fun updateInfo(info: BeiJingResourcesInfo) {
        page?.remoteInfo = info
        refresh()
    }

    companion object {
        fun newInstance(page: BgPageItem, position: Int): FragmentBgItemPage {
            val fragment = FragmentBgItemPage()
            fragment.page = page
            fragment.position = position
            return fragment
        }
    }
}
