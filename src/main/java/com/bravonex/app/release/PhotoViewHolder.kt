/*
 * Holds one grid-picker cell. It finds the image, two tag badges, a download bar and a progress
 * bar once, and exposes setters that the adapter calls on each bind.
 */
package com.bravonex.app.release

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bravonex.app.R

class PhotoViewHolder(itemView: View) :
    androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {

    lateinit var image: ImageView
    lateinit var imageNewTag: ImageView
    lateinit var imagePremiumTag: ImageView
    lateinit var downloadBarMain: View
    lateinit var progressView: ProgressBar

    /**
     * Views are looked up once here rather than on every rebind, so the lateinit fields are set
     * before any method can run.
     */
    init {
        image = itemView.findViewById(R.id.image)
        imageNewTag = itemView.findViewById(R.id.new_tag)
        imagePremiumTag = itemView.findViewById(R.id.premium2)
        downloadBarMain = itemView.findViewById(R.id.download_bar_main)
        progressView = itemView.findViewById(R.id.progress_bar)
    }

    fun loadImage(url: String) {
        // Glide keeps only the original downloaded data in its disk cache, loads at top priority,
        // center-crops to the view and skips the fade, so recycled cells switch images without
        // animating.
        Glide.with(image.context).load(url)
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .priority(Priority.IMMEDIATE).centerCrop().dontAnimate()
            .into(image)
    }

    /**
     * Replaces any earlier listener, so a recycled holder runs only the block from its latest
     * bind.
     */
    fun setOnClickAction(block: () -> Unit){
        itemView.setOnClickListener {
            block()
        }
    }

    fun setPremiumVisible(visible: Boolean) {
        imagePremiumTag.visibility = if (visible) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    fun setNewTagVisible(visible: Boolean) {
        imageNewTag.visibility = if (visible) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the bar's space in the layout, so the cell does not change
     * size when the bar toggles, unlike the two tags.
     */
    fun setDownloadBarVisible(visible: Boolean) {
        downloadBarMain.visibility = if (visible) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
    }

    fun setProgress(progress: Int) {
        progressView.progress = progress
    }
}
