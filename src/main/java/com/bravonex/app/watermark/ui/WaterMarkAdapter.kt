/*
 * Feeds a RecyclerView from a mutable list of watermark items. It picks a layout and holder class
 * for each item type, then binds the item's image or label, its premium badge and its delete mark.
 * getItemViewType and onCreateViewHolder must agree on the type value so that the casts in
 * onBindViewHolder hold. Clicks are not acted on here: each tap is sent as a (position, item) pair
 * on selectChannel or deleteChannel, and the shared editMode flag decides which channel gets it.
 * Text and sticker labels come from the view model's attributes and fall back to the item's own
 * name.
 */
package com.bravonex.app.watermark.ui

import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.R
import com.bravonex.app.watermark.data.WatermarkRepository
import com.bravonex.app.watermark.model2.FrameItem
import com.bravonex.app.watermark.model2.ImageItem
import com.bravonex.app.watermark.model2.ItemType
import com.bravonex.app.watermark.model2.ResourceItem
import com.bravonex.app.watermark.model2.StickerItem2
import com.bravonex.app.watermark.model2.TextItem2
import com.bravonex.app.watermark.model2.WatermarkItem2
import com.bravonex.app.watermark.model2.newlineSuffix
import com.bravonex.app.watermark.viewmodel.WaterMarkViewModel
import kotlinx.coroutines.channels.Channel
import com.bravonex.baselib.isNull
import com.bravonex.baselib.common.TheApplication

/**
 * 水印列表适配器
 *
 * 根据 WatermarkItem2 的类型创建并绑定对应的 ViewHolder。
 */
class WaterMarkAdapter(
    var items: ArrayList<WatermarkItem2>,
    private val selectChannel: Channel<Pair<Int, WatermarkItem2?>>?,
    private val deleteChannel: Channel<Pair<Int, WatermarkItem2?>>?,
    private val styleRepository: WaterMarkViewModel?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** 是否处于编辑模式（显示删除标记） */
    var editMode = false

    /** 添加水印项（去重） */
    fun addItem(item: WatermarkItem2) {
        // Duplicates are judged by the item's equals. The list is changed in place and no notify
        // call is made, so the caller must refresh the adapter afterwards.
        if (!items.contains(item)) {
            items.add(item)
        }
    }
    /**
     * Removes the first equal item if one is present. Like addItem, it does not notify the
     * RecyclerView.
     */
    fun removeItem(item: WatermarkItem2) {
        // 检查要删除的项目是否存在于列表中
        if (items.contains(item)) {
            items.remove(item)  // 从列表中删除该项目
        }
    }

    /**
     * Returns null instead of throwing when pos is outside 0 until items.size.
     */
    fun getItem(pos: Int): WatermarkItem2?{
        return items.getOrNull(pos)
    }

    /**
     * Each branch pairs a layout with the holder class that onBindViewHolder later casts to. Frame
     * and Effect both use ClickViewHolder2, and any unknown type value falls back to the Resource
     * layout and holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ItemType.Resource.value -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.photo_tuoyal_meti_lanigiro_kram_retaw, parent, false)
                WatermarkImageHolder(view)
            }
            ItemType.Image.value -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.photo_tuoyal_meti_ogol_kram_retaw, parent, false)
                WatermarkViewHolder(view)
            }
            ItemType.Text.value -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.photo_tuoyal_meti_eman_kram_retaw, parent, false)
                WatermarkTextHolder(view)
            }
            ItemType.Sticker.value -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.photo_tuoyal_meti_laicos_kram_retaw, parent, false)
                WatermarkMarkHolder(view)
            }
            ItemType.Frame.value -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.photo_tuoyal_meti_muimerp_kram_retaw, parent, false)
                ClickViewHolder2(view)
            }
            ItemType.Effect.value -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.photo_tuoyal_meti_toof_kram_retaw, parent, false)
                ClickViewHolder2(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.photo_tuoyal_meti_lanigiro_kram_retaw, parent, false)
                WatermarkImageHolder(view)
            }
        }
    }
    /**
     * The value from getType() is what onCreateViewHolder matches on, so an item's type decides
     * which holder class its bind helper receives.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return item.getType().value
    }
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Dispatches on the item's class and casts the holder. The cast holds only while each item
     * class reports the type that onCreateViewHolder maps to that holder. Items that match none of
     * the listed classes are left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is ResourceItem -> bindResourceItem(item, holder as WatermarkImageHolder, position)
            is ImageItem -> bindImageItem(item, holder as WatermarkViewHolder, position)
            is TextItem2 -> bindTextItem(item, holder as WatermarkTextHolder, position)
            is StickerItem2 -> bindStickerItem(item, holder as WatermarkMarkHolder, position)
            is FrameItem -> bindFrameItem(item, holder as ClickViewHolder2, position)
            else -> {}
        }
    }

    /** 绑定 Resource 类型项（本地图片） */
    private fun bindResourceItem(item: ResourceItem, holder: WatermarkImageHolder, position: Int) {
        // Only the thumbnail and a select action are set here; no premium badge or delete mark is
        // involved.
        holder.image.setImageResource(item.thumbResId)
        holder.bindClickAction {
            // editMode is read when the tap happens, not at bind time, so toggling it takes effect
            // without rebinding. The position sent is the one captured when the holder was bound.
            if (!editMode) selectChannel?.offer(Pair(position, item))
        }
    }

    /** 绑定 Image 类型项（水印图片） */
    private fun bindImageItem(item: ImageItem, holder: WatermarkViewHolder, position: Int) {
        // loadImage skips Glide's disk and memory caches, so the image at imagePath is loaded
        // again on every bind.
        loadImage(holder.image, item.imagePath)

        // An empty imagePath marks a slot with no image, and only items with an image can be
        // deleted.
        val hasContent = item.imagePath.isNotEmpty()
        com.bravonex.app.iab.IabUtils.isPremiumUser()

        // 设置删除/高级标记的可见性
        if (hasContent && editMode) {
            // In edit mode, an item with an image shows the delete mark and its spacer and hides
            // the premium badge. The delete listener is set again on every bind because holders
            // are reused.
            holder.wmPremium.visibility = View.GONE
            holder.wmDeleteMark.visibility = View.VISIBLE
            holder.wmSpaceMark.visibility = View.VISIBLE
            holder.wmDeleteMark.setOnClickListener {
                deleteChannel?.offer(Pair(position, item))
            }
        } else {
            // Otherwise the delete mark stays INVISIBLE so it keeps its space, the spacer takes
            // space only in edit mode, and the premium badge shows only outside edit mode.
            holder.wmDeleteMark.visibility = View.INVISIBLE
            holder.wmSpaceMark.visibility = if (editMode) View.INVISIBLE else View.GONE
            if (editMode) {
                holder.wmPremium.visibility = View.GONE
            } else {
                holder.wmPremium.visibility = View.VISIBLE
            }
        }

        // A tap selects the item outside edit mode and deletes an item with an image in edit mode.
        // An empty slot tapped in edit mode sends nothing.
        holder.setClickAction {
            if (!editMode) {
                selectChannel?.offer(Pair(position, item))
            } else if (hasContent && editMode) {
                deleteChannel?.offer(Pair(position, item))
            }
        }
    }

    /** 绑定 Text 类型项（文字水印） */
    private fun bindTextItem(item: TextItem2, holder: WatermarkTextHolder, position: Int) {
        // A non-empty editName from the view model's text attribute wins over item.name. If the
        // attribute is absent or its editName is empty, the item's own name is used.
        val attrib = styleRepository?.getTextAttrib(item.id)
        var name = ""
        if (attrib?.editName?.isNotEmpty() == true) {
            name = attrib.editName ?: ""
        }
        if (name.isEmpty()) {
            name = item.name
        }

        com.bravonex.app.iab.IabUtils.isPremiumUser()
        // Non-premium users see the name only for secondary or alt IDs. For any other ID the name
        // is cleared, so the branch below yields an empty label.
        val showName = com.bravonex.app.iab.IabUtils.isPremiumUser() ||
                item.isSecondaryId() ||
                item.isAltId()
        if (!showName) name = ""

        holder.text.gravity = Gravity.CENTER
        // editName keeps the name after the premium check. The color and deletable decisions below
        // use it, so a cleared name both turns the text white and blocks deletion.
        val editName = name
        // 按 ID 类型生成显示文字
        val displayName: String? = if (name.isEmpty()) {
            // With no name, a secondary ID takes the default string through getWaterMarkName. An
            // alt ID shows the default between dashes, so a default D becomes "-D-", with
            // newlineSuffix put on bizText2. Any other ID gets an empty label.
            if (item.isSecondaryId()) {
                val defaultName = holder.itemView.context.resources
                    .getString(R.string.photo_emanruoy_kramretaw)
                styleRepository?.getWaterMarkName(defaultName, holder.itemView.context)
            } else if (item.isAltId()) {
                val defaultName = holder.itemView.context.resources
                    .getString(R.string.photo_emanruoy_kramretaw)
                val prefix = "-"
                val suffix = "-"
                holder.text2.gravity = Gravity.CENTER
                holder.bizText2.text = newlineSuffix
                "$prefix$defaultName$suffix"
            } else {
                ""
            }
        } else {
            // With a name, a secondary ID still goes through getWaterMarkName, while alt and plain
            // IDs show the name as it is.
            if (item.isSecondaryId()) {
                styleRepository?.getWaterMarkName(name, holder.itemView.context)
            } else if (item.isAltId()) {
                holder.text2.gravity = Gravity.CENTER
                holder.bizText2.text = newlineSuffix
                name
            } else {
                name
            }
        }

        // 默认隐藏所有文本控件，根据类型显示对应的
        holder.text.visibility = View.GONE
        // All four views are hidden first so a recycled holder does not keep views from its
        // previous item. The branches below then show text for secondary and plain IDs, and text2
        // with bizText2 for alt IDs.
        holder.bizText.visibility = View.GONE
        holder.text2.visibility = View.GONE
        holder.bizText2.visibility = View.GONE

        if (item.isSecondaryId()) {
            holder.text.visibility = View.VISIBLE
            holder.text2.visibility = View.GONE
            holder.bizText2.visibility = View.GONE
        } else if (item.isAltId()) {
            holder.text.visibility = View.GONE
            holder.bizText.visibility = View.GONE
            holder.text2.visibility = View.VISIBLE
            holder.bizText2.visibility = View.VISIBLE
        } else {
            holder.text.visibility = View.VISIBLE
            holder.bizText.visibility = View.GONE
            holder.text2.visibility = View.GONE
            holder.bizText2.visibility = View.GONE
        }

        // displayName is null when styleRepository is null on the secondary-ID path, since
        // getWaterMarkName is then never called.
        holder.bind(displayName)

        // 有自定义名称且存在文字属性时使用其前景色，否则为白色
        if (showName && editName.isNotEmpty() &&
            !styleRepository?.getTextAttrib(item.id).isNull()
        ) {
            // The attribute's foreground color goes to all four text views only when a name
            // survived the premium check and the attribute exists. Otherwise all four are set to
            // white, so a recycled holder never keeps an old color.
            val attribute = styleRepository?.getTextAttrib(item.id)
            holder.text.setTextColor(attribute!!.textForegroundColor)
            holder.bizText.setTextColor(attribute.textForegroundColor)
            holder.text2.setTextColor(attribute.textForegroundColor)
            holder.bizText2.setTextColor(attribute.textForegroundColor)
        } else {
            holder.text.setTextColor(Color.WHITE)
            holder.bizText.setTextColor(Color.WHITE)
            holder.text2.setTextColor(Color.WHITE)
            holder.bizText2.setTextColor(Color.WHITE)
        }

        // 仅普通 ID 且有名称的项可删除
        val deletable = !item.isSecondaryId() && !item.isAltId() && editName.isNotEmpty()

        // For example, a plain ID with a name shows the delete mark in edit mode. The same item
        // outside edit mode shows the premium badge instead. Secondary and alt IDs never show the
        // badge.
        if (deletable && editMode) {
            holder.premium.visibility = View.GONE
            holder.deleteMark.visibility = View.VISIBLE
            holder.spaceMark.visibility = View.VISIBLE
            holder.deleteMark.setOnClickListener {
                deleteChannel?.offer(Pair(position, item))
            }
        } else {
            holder.deleteMark.visibility = View.INVISIBLE
            holder.spaceMark.visibility = if (editMode) View.INVISIBLE else View.GONE
            if (editMode) {
                holder.premium.visibility = View.GONE
            } else if (!item.isSecondaryId() && !item.isAltId()) {
                holder.premium.visibility = View.VISIBLE
            } else {
                holder.premium.visibility = View.GONE
            }
        }

        // Uses the same rule as image items: a tap selects outside edit mode and deletes only
        // deletable items in edit mode.
        holder.setOnItemClick {
            if (!editMode) {
                selectChannel?.offer(Pair(position, item))
            } else if (deletable && editMode) {
                deleteChannel?.offer(Pair(position, item))
            }
        }
    }

    /** 绑定 Sticker 类型项 */
    private fun bindStickerItem(item: StickerItem2, holder: WatermarkMarkHolder, position: Int) {
        // Sticker labels come from getNameAttrib rather than getTextAttrib. An empty editName
        // falls back to item.name.
        val attr = styleRepository?.getNameAttrib(item.id)
        var name = if (attr?.editName?.isNotEmpty() == true) {
            attr.editName
        } else {
            null
        }
        if (name.isNullOrEmpty()) {
            name = item.name
        }

        // For non-premium users the name is cleared unless WatermarkRepository.isLockedId is true
        // for the id. Premium users always keep it.
        if (!com.bravonex.app.iab.IabUtils.isPremiumUser() && !WatermarkRepository.isLockedId(item.id)) {
            name = ""
        }

        var text = name ?: ""
        // showText is true when no name remains. The label then comes from an app string resource,
        // and the item is treated as nameless for both its color and its deletion.
        val showText = text.isEmpty()
        if (showText) {
            text = TheApplication.getAppContext().resources
                .getString(R.string.photo_tresni_kramretaw)
        }

        // The premium badge is hidden for ids that isLockedId accepts and shown for all others,
        // whatever the value of editMode.
        val isLocked = WatermarkRepository.isLockedId(item.id)
        if (isLocked) {
            holder.premium.visibility = View.GONE
        } else {
            holder.premium.visibility = View.VISIBLE
        }
        // Any exception from setImageResource, such as a missing resource id, is swallowed so that
        // the rest of the row still binds.
        try {
            holder.image.setImageResource(item.resId)
        } catch (ignore: Exception) {
        }

        holder.text.text = text

        // Follows the same color rule as text items but uses the name attribute; when the rule
        // does not apply, the text is white.
        if (!showText && !styleRepository?.getNameAttrib(item.id).isNull()) {
            val attribute = styleRepository?.getNameAttrib(item.id)
            holder.text.setTextColor(attribute!!.textForegroundColor)
        } else {
            holder.text.setTextColor(Color.WHITE)
        }

        // A sticker tap only selects, and only outside edit mode. Deletion is available solely
        // through the delete mark.
        holder.setOnItemClick {
            if (!editMode) {
                selectChannel?.offer(Pair(position, item))
            }
        }

        // In edit mode a sticker with a real name shows the delete mark and its spacer. The
        // premium badge keeps the visibility set above.
        if (!showText && editMode) {
            holder.deleteMark.visibility = View.VISIBLE
            holder.spaceMark.visibility = View.VISIBLE
            holder.deleteMark.setOnClickListener {
                deleteChannel?.offer(Pair(position, item))
            }
        } else {
            holder.deleteMark.visibility = View.INVISIBLE
            holder.spaceMark.visibility = if (editMode) View.INVISIBLE else View.GONE
        }
    }

    /** 绑定 Frame 类型项（纯点击，无额外处理） */
    private fun bindFrameItem(item: FrameItem, holder: ClickViewHolder2, position: Int) {
        // Frame taps select whatever the value of editMode, and nothing else is bound.
        holder.bindClickAction {
            selectChannel?.offer(Pair(position, item))
        }
    }
}
