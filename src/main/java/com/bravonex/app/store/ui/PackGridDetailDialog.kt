/*
 * Shows a detail dialog for a pack-grid resource. On binding, it sets the title and a formatted
 * description that counts the resource's page files, then fills a two-column grid with one cell
 * per page-file string. GridAdapter recycles cells through an ItemViewHolder kept in each view's
 * tag, makes the placeholder visible again, and hands the cell to loadPoster. loadPoster asks
 * Glide to load the string into the poster image and hides the placeholder once the load succeeds
 * while the dialog is still valid. newInstance builds the dialog with its arguments bundle.
 */
package com.bravonex.app.store.ui

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bravonex.app.R
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.resources.PackGridResourceInfo

class PackGridDetailDialog : BasePGDetailDialog<PackGridResourceInfo>() {
    private val placeholderText: String = ""

    override fun bindDataViews() {
        titleView.text = resourceInfo.resourceDisplayName
        val desc = resources.getString(R.string.photo_stuoyal)
        // The format string gets the page-file count as its argument, so a resource with three
        // page files shows 3 in the description.
        val descText = String.format(desc, resourceInfo.getPageFiles().size)
        descriptionView.text = descText
        gridView.numColumns = 2
        // The adapter holds the list it is given without copying it, so the cells follow that
        // list's order and size.
        gridView.adapter = GridAdapter(resourceInfo.getPageFiles())
    }

    override fun getProductId(): String {
        return placeholderText
    }

    /**
     * Each read builds a new empty list, so getResourceList hands out no shared or filled state.
     */
    protected val emptyResources: ArrayList<PackGridResourceInfo>
        get() {
            return ArrayList<PackGridResourceInfo>()
        }

    override fun getResourceList(): List<PackGridResourceInfo> {
        return emptyResources
    }

    override fun getFilePath(): String {
        // Falls back to an empty path when either the info or its archive path is null.
        return if (resourceInfo != null && resourceInfo.archivesPath != null) {
            resourceInfo.archivesPath
        } else ""
    }

    /**
     * Returns without starting a request when there is no holder or the poster string is null or
     * empty; the placeholder that getView made visible then stays shown.
     */
    private fun loadPoster(poster: String?, holder: ItemViewHolder?) {
        if (holder == null || TextUtils.isEmpty(poster)) {
            return
        }

        try {
            Glide.with(this)
                    .load(poster)
                    .centerCrop()
                    .listener(object : RequestListener<Drawable> {
                        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            // Once the dialog is invalid, the holder's views are left untouched.
                            // Returning false in both callbacks still lets Glide put the result or
                            // failure on the target itself.
                            if (isInvalid) {
                                return false
                            }

                            // Hide the placeholder once the poster has loaded
                            holder?.defaultImage?.visibility = View.GONE
                            return false
                        }

                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                            return false
                        }
                    })
                    .into(holder.posterImage)
        } catch (e: Exception) {
        }

    }

    override fun initViews() {}

    inner class GridAdapter(data: List<String>) : BaseAdapter() {

        private val items: List<String>
        private var inflater: LayoutInflater

        init {
            items = data
            // The inflater comes from the application context, not from the dialog's own context.
            inflater = LayoutInflater.from(TheApplication.getAppContext())
        }

        override fun getItem(position: Int): Any? {
            return getItemAt(position)
        }

        override fun getCount(): Int {
            return items.size
        }

        fun getItemAt(position: Int): String? {
            // getOrNull yields null for an out-of-range position, and loadPoster treats that like
            // an empty poster.
            return items.getOrNull(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view: View
            var holder: ItemViewHolder

            // Only a fresh cell is inflated and has its views looked up; a recycled cell reuses
            // the holder stored in its tag.
            if (convertView == null) {
                view = inflater.inflate(R.layout.photo_gnijieb_meti_golaid_liated, parent, false)
                holder = ItemViewHolder()
                holder.posterImage = view.findViewById<ImageView>(R.id.image)
                holder.posterImage.scaleType = ImageView.ScaleType.CENTER_INSIDE
                holder.defaultImage = view.findViewById(R.id.default_image)
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as ItemViewHolder
            }

            // A recycled cell may still have its placeholder hidden from an earlier poster, so it
            // is shown again before the new load starts.
            holder.defaultImage.visibility = View.VISIBLE
            loadPoster(getItemAt(position), holder)

            return view
        }
    }

    private class ItemViewHolder {
        lateinit var posterImage: ImageView
        lateinit var defaultImage: View
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getResourceType(): Int {
        return 7
    }

    companion object Factory {
        /**
         * JvmStatic lets Java callers call PackGridDetailDialog.newInstance directly.
         */
        @JvmStatic
        fun newInstance(info: PackGridResourceInfo, source: Byte, isHomeBanner: Boolean): PackGridDetailDialog {
            val args = Bundle()
            val dialog = PackGridDetailDialog()
            // The same info object is stored under two different keys.
            args.putParcelable("resourceInfo", info)
            args.putParcelable("resourceInfoJson", info)
            args.putByte("source", source)
            args.putBoolean("is_home_banner", isHomeBanner)
            dialog.arguments = args
            return dialog
        }
    }
}
