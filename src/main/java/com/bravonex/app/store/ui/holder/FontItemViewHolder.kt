/*
 * Binds one font store row. On each bind it tags the row and buttons with the resource info,
 * attaches the shared click listener, sets the premium flag, starts a Glide banner load and
 * chooses which action view is shown. The download state comes from the info: a local copy means
 * downloaded, a font progress in 0..99 means in progress, and anything else means not downloaded.
 * When the banner finishes loading, BannerLoadListener switches between the image and the name
 * text and re-anchors the premium icon. initViews must run before bind, because bind reads the
 * lateinit view fields.
 */
package com.bravonex.app.store.ui.holder

import android.content.Context
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bravonex.app.R
import com.bravonex.app.common.util.DisplayUtils
import com.bravonex.app.resources.DownloadableResource
import com.bravonex.app.resources.ResourceUtils
import com.bravonex.app.resources.font.FontResourceInfo
import com.bravonex.baselib.resources.BaseResourcesInfo

class FontItemViewHolder(private val context: Context, itemView: View) :
    BaseViewHolder(itemView) {

    protected lateinit var mRootView: View
    protected lateinit var mBannerView: ImageView
    protected lateinit var mBannerTextView: TextView
    protected lateinit var mFreeBtn: View
    protected lateinit var mUseBtn: View
    protected lateinit var mPremiumFlag: View
    protected lateinit var mProgressBar: ProgressBar

    /**
     * Looks up each child view once by id. The casts throw ClassCastException if the layout uses
     * another view type for these ids.
     */
    override fun initViews(itemView: View) {
        mRootView = findView(R.id.store_item_banner)
        mBannerView = findView(R.id.store_font_item_image) as ImageView
        mBannerTextView = findView(R.id.store_font_item_text) as TextView
        mFreeBtn = findView(R.id.store_item_btn)
        mUseBtn = findView(R.id.store_downloaded_btn)
        mPremiumFlag = findView(R.id.store_font_item_premium_icon)
        mProgressBar = findView(R.id.store_font_item_download_progress) as ProgressBar
    }

    override fun bind(info: BaseResourcesInfo?, url: String, listener: View.OnClickListener) {
        // A null info returns early, so the row keeps whatever the previous bind set.
        info ?: return

        // Each clickable view carries the info as its tag, so one shared listener can tell which
        // resource was tapped.
        mRootView.tag = info
        mRootView.setOnClickListener(listener)
        // Inverts the RGB channels of the banner image and keeps its alpha.
        val invertMatrix = floatArrayOf(
            -1.0f,
            0f,
            0f,
            0f,
            255f,
            0f,
            -1.0f,
            0f,
            0f,
            255f,
            0f,
            0f,
            -1.0f,
            0f,
            255f,
            0f,
            0f,
            0f,
            1.0f,
            0f
        )
        // Example: a red value of 200 becomes -200 + 255 = 55, and an alpha of 128 stays 128.
        mBannerView.colorFilter = ColorMatrixColorFilter(invertMatrix)
        // Non-font resources get an empty name.
        mBannerTextView.text = if (info is FontResourceInfo) info.displayName else ""

        mFreeBtn.tag = info
        mFreeBtn.setOnClickListener(listener)

        mUseBtn.tag = info
        mUseBtn.setOnClickListener(listener)

        if (info.type != 0) {
            mPremiumFlag.visibility = View.VISIBLE
        } else {
            mPremiumFlag.visibility = View.GONE
        }

        // Pixel gap between the premium icon and the image or text it is anchored to. The listener
        // applies it after the banner load.
        val offset =
            context.resources.getDimensionPixelOffset(R.dimen.photo_01pd_bilduolc)

        // The banner is decoded at 100 by 30 dp converted to pixels and cached on disk as the
        // decoded resource. The placeholder color shows until the load ends, and dontAnimate turns
        // off the transition.
        val request = Glide.with(mRootView.context)
            .load(url)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .override(
                DisplayUtils.dpToPx(context, 100f),
                DisplayUtils.dpToPx(context, 30f)
            )
            .placeholder(ColorDrawable(context.resources.getColor(R.color.photo_tnerapsnart)))
            .dontAnimate()
            .listener(BannerLoadListener(offset, this, info, listener, url))
        request.into(mBannerView)
        // The action views depend only on the info, so they are set right away and do not wait for
        // the banner to load.
        applyArchiveState(getArchiveState(info), info)
    }

    /**
     * info must implement DownloadableResource, because it is cast before any check. Example: a
     * font not on disk with progress 42 gives in progress, while progress -1 or 100 gives not
     * downloaded.
     */
    private fun getArchiveState(info: BaseResourcesInfo): ArchiveState {
        var state: ArchiveState? = null
        if (ResourceUtils.isDownloadedToLocal(info as DownloadableResource)) {
            state = ArchiveState.ARCHIVE_STATE_DOWNLOADED
        } else if (info is FontResourceInfo) {
            if (info.downloadProgress in 0..99) {
                state = ArchiveState.ARCHIVE_STATE_DOWNLOAD_IN_PROGRESS
            }
        }
        if (state == null) {
            return ArchiveState.ARCHIVE_STATE_NOT_DOWNLOADED
        }
        return state
    }


    /**
     * In each state exactly one of the download button, the progress bar and the use button is
     * visible.
     */
    private fun applyArchiveState(state: ArchiveState, info: BaseResourcesInfo) {
        when (state) {
            ArchiveState.ARCHIVE_STATE_NOT_DOWNLOADED -> {
                mFreeBtn.visibility = View.VISIBLE
                mProgressBar.visibility = View.GONE
                mUseBtn.visibility = View.GONE
            }
            ArchiveState.ARCHIVE_STATE_DOWNLOAD_IN_PROGRESS -> {
                mFreeBtn.visibility = View.GONE
                if (info is FontResourceInfo) {
                    mProgressBar.progress = info.downloadProgress
                    mProgressBar.invalidate()
                }
                mProgressBar.visibility = View.VISIBLE
                mUseBtn.visibility = View.GONE
            }
            ArchiveState.ARCHIVE_STATE_DOWNLOADED -> {
                mFreeBtn.visibility = View.GONE
                mProgressBar.visibility = View.GONE
                mUseBtn.visibility = View.VISIBLE
            }
        }
    }

    enum class ArchiveState {
        ARCHIVE_STATE_NOT_DOWNLOADED,
        ARCHIVE_STATE_DOWNLOAD_IN_PROGRESS,
        ARCHIVE_STATE_DOWNLOADED
    }

    /**
     * Runs after each banner load. It sets which of image and text is visible, then ties the
     * premium icon's start to the visible view's end with the offset margin. It also ties the
     * icon's top and bottom to the parent, which centers it vertically.
     */
    class BannerLoadListener(
        private val offset: Int,
        private val holder: FontItemViewHolder,
        private val info: BaseResourcesInfo,
        private val listener: View.OnClickListener,
        private val url: String,
    ) : RequestListener<Drawable> {

        override fun onLoadFailed(
            exception: GlideException?,
            model: Any?,
            target: Target<Drawable>?,
            isFirstResource: Boolean,
        ): Boolean {
            // When the load fails, the font name is shown in place of the banner image.
            holder.mBannerView.visibility = View.GONE
            holder.mBannerTextView.visibility = View.VISIBLE
            // Re-anchoring happens only when the root is a ConstraintLayout. Otherwise only the
            // visibility changes.
            if (holder.mRootView is ConstraintLayout) {
                // clone copies the root's current constraints, so applying the set changes only
                // the icon's three connections.
                val constraintSet = ConstraintSet()
                (constraintSet).clone(holder.mRootView as ConstraintLayout)
                constraintSet.connect(
                    R.id.store_font_item_premium_icon,
                    ConstraintSet.START,
                    R.id.store_font_item_text,
                    ConstraintSet.END,
                    offset
                )
                constraintSet.connect(
                    R.id.store_font_item_premium_icon,
                    ConstraintSet.TOP,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.TOP,
                    0
                )
                constraintSet.connect(
                    R.id.store_font_item_premium_icon,
                    ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.BOTTOM,
                    0
                )
                constraintSet.applyTo(holder.mRootView as ConstraintLayout)
            }
            // Returning true marks the failure as handled, so Glide does not pass it on to the
            // target's own failure handling.
            return true
        }

        override fun onResourceReady(
            resource: Drawable?,
            model: Any?,
            target: Target<Drawable>?,
            dataSource: DataSource?,
            isFirstResource: Boolean,
        ): Boolean {
            // Success reverses the failure case, which matters when a reused row failed before:
            // the image is shown again and the icon goes back beside it.
            holder.mBannerView.visibility = View.VISIBLE
            holder.mBannerTextView.visibility = View.GONE
            if (holder.mRootView is ConstraintLayout) {
                val constraintSet = ConstraintSet()
                constraintSet.clone(holder.mRootView as ConstraintLayout)
                constraintSet.connect(
                    R.id.store_font_item_premium_icon,
                    ConstraintSet.START,
                    R.id.store_font_item_image,
                    ConstraintSet.END,
                    offset
                )
                constraintSet.connect(
                    R.id.store_font_item_premium_icon,
                    ConstraintSet.TOP,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.TOP,
                    0
                )
                constraintSet.connect(
                    R.id.store_font_item_premium_icon,
                    ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.BOTTOM,
                    0
                )
                constraintSet.applyTo(holder.mRootView as ConstraintLayout)
            }
            // Returning false lets Glide place the loaded drawable into mBannerView as usual.
            return false
        }
    }
}
