/*
 * Feeds a RecyclerView list of picker items that mixes title rows and image cells. getItemViewType
 * maps each item to its layout type value, onCreateViewHolder inflates a title or image row from
 * that value, and onBindViewHolder fills the holder from the item at the same position. Taps are
 * not handled here: each image cell offers its item to clickChannel for a consumer elsewhere.
 * While binding premium or downloadable cells, the adapter records their package ids in a map.
 */
package com.bravonex.app.release

import android.view.LayoutInflater
import android.view.ViewGroup
import com.bravonex.app.R
import com.bravonex.app.grids.GridShapeType
import com.bravonex.app.release.model.LayoutType
import com.bravonex.app.release.model.PickerItem
import com.bravonex.app.release.model.PickerItem.GridPickerItem
import com.bravonex.app.release.model.PickerItem.TitledPickerItem
import com.bravonex.baselib.resources.ResourceStateUtils
import kotlinx.coroutines.channels.Channel

class ShelfAdapter(
    private val items: ArrayList<PickerItem>,
    val clickChannel: Channel<PickerItem>?
) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

    /**
     * Keyed by layout id or package name. An id is added with true the first time it is bound and
     * is never overwritten afterwards.
     */
    private val selectedPackages: MutableMap<String, Boolean> = mutableMapOf()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        // Only PageType gets the title layout. DefaultType and any unknown type both get the image
        // layout, so an unrecognised type value still inflates a row.
        return when (viewType) {
            LayoutType.PageType.value -> {
                val itemView = LayoutInflater.from(parent?.context).inflate(
                    R.layout.photo_meti_redaeh_tuoyal_erom, parent,
                    false
                )
                TitleViewHolder(itemView)
            }
            LayoutType.DefaultType.value -> {
                val itemView = LayoutInflater.from(parent?.context).inflate(
                    R.layout.photo_meti_egami_tuoyal_erom, parent,
                    false
                )
                PhotoViewHolder(itemView)
            }
            else -> {
                val itemView = LayoutInflater.from(parent?.context).inflate(
                    R.layout.photo_meti_egami_tuoyal_erom, parent,
                    false
                )
                PhotoViewHolder(itemView)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        // Titled and grid items carry their own type, so the view type follows the item's data.
        // Any other subclass falls back to DefaultType.
        return when (item) {
            is TitledPickerItem -> {
                item.type.value
            }
            is GridPickerItem -> {
                item.type.value
            }
            else -> {
                LayoutType.DefaultType.value
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun isHeaderItem(position: Int): Boolean {
        val item = items[position]
        // This parses as (is TitledPickerItem) or ((is GridPickerItem) == false), so it is true
        // for every item that is not a GridPickerItem.
        return item is TitledPickerItem || item is GridPickerItem == false
    }

    override fun onBindViewHolder(
        holder: androidx.recyclerview.widget.RecyclerView.ViewHolder,
        position: Int
    ) {
        holder?.let {
            if (holder is PhotoViewHolder) {
                val item = items[position]
                if (item is GridPickerItem) {
                    holder.setDownloadBarVisible(item.isSelected)
                    holder.setProgress(item.sortOrder)
                    // Custom shapes load a remote preview through Glide; a missing preview passes
                    // an empty string.
                    if(item.packId == GridShapeType.PACK_CUSTOM_SHAPE.value) {
                        holder.loadImage(item.layoutInfo?.previewUrl ?: "")
                    } else {
                        var resId: Int = 0
                        try {
                            item.gridItem?.smallBanner?.let {
                                if (!it.isNullOrEmpty()
                                && it.startsWith("drawable://")
                                ) {
                                    resId  = BitmapLoader.getResourceId(
                                        holder.itemView.context,
                                        it.replace("drawable://", ""),
                                        "drawable",
                                        holder.image.context.packageName
                                    )

                                }
                            }

                            if(resId != 0) {
                                holder.image.setImageDrawable(holder.itemView.context.resources?.getDrawable(resId))

                            } else {
                               // This branch is reached only when resId is 0, so the image view is
                               // cleared instead of keeping the picture from a recycled row.
                               holder.image.setImageResource(resId)
                            }
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }

                    // PremiumType items show the new tag and hide the premium badge. Every other
                    // path also sets both badges, so a recycled holder never keeps a stale
                    // visibility.
                    if (item.subType == LayoutType.PremiumType) {
                        holder.setPremiumVisible(false)
                        holder.setNewTagVisible(true)
                    } else {
                        holder.setNewTagVisible(false)
                        if (item.packId == GridShapeType.PACK_SHAPE.value) {
                            holder?.setPremiumVisible(true)
                            item.gridItem?.let {
                                if (!selectedPackages.containsKey(it.layoutIdOrProductId)) {
                                    selectedPackages[it.layoutIdOrProductId] = true
                                }
                            }
                        } else if (item.packId == GridShapeType.PACK_CUSTOM_SHAPE.value) {
                            holder?.setPremiumVisible(false)
                            item.layoutInfo?.let {
                                // Custom shapes show the premium badge only when the layout is of
                                // a downloadable type.
                                if (ResourceStateUtils.isDownloadableType(it)) {
                                    holder?.setPremiumVisible(true)
                                    if (!selectedPackages.containsKey(it.packageName)) {
                                        selectedPackages[it.packageName] = true
                                    }
                                } else {
                                    holder?.setPremiumVisible(false)
                                }
                            }
                        } else {
                            holder?.setPremiumVisible(false)
                        }
                    }

                    holder.setOnClickAction {
                        // offer does not suspend. If the channel cannot take the item at once, the
                        // tap is dropped.
                        clickChannel?.offer(item)
                    }
                }
            } else if (holder is TitleViewHolder) {
                val item = items[position]
                if (item is TitledPickerItem) {
                    // titleView is nullable, so a title layout without that view simply skips
                    // setting the text.
                    holder.titleView?.text = item.title
                }
            }
        }
    }
}
