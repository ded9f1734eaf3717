/*
 * Fills grid cells with search results. For each result it loads the image with Glide while a
 * progress bar shows, marks premium types with a tag, and reports taps on the image with the
 * item's id. The listener is optional and set through setListener; taps made before it is set are
 * ignored.
 */
package com.bravonex.app.store.ui.search

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bravonex.app.R
import com.bravonex.baselib.search.SearchResultResponse

class SearchResultAdapter(private val context: Context,
                          dataList: List<SearchResultResponse.ResultItem>)
    : RecyclerView.Adapter<SearchResultAdapter.ResultViewHolder>() {


    interface OnResultClickListener {
        fun onResultClick(resultId: Int)
    }

    /**
     * Has no setter, so the adapter always shows the list it was built with.
     */
    private var items: List<SearchResultResponse.ResultItem> = dataList

    private var listener: OnResultClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.photo_meti_tluser_hcraes, parent, false)
        return ResultViewHolder(view)
    }

    override fun onBindViewHolder(holder: ResultViewHolder, position: Int) {
        // Shown again on every bind, because a recycled holder may have hidden it for an earlier
        // item.
        holder.progress?.visibility = View.VISIBLE
        Glide.with(context)
            .load(items[position].imgUrl)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .listener(object : RequestListener<Drawable> {
                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide still place the drawable into the ImageView.
                    holder.progress?.visibility = View.GONE
                    return false
                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // On failure the progress bar is left visible. Returning false keeps Glide's
                    // default failure handling.
                    return false
                }
            })
            .dontAnimate()
            .into(holder.resultImg!!)
        // Stored on the holder at bind time, so after the holder is recycled to, say, position 7,
        // the click reports item 7's id.
        holder.resultId = items[position].id
        holder.resultImg?.setOnClickListener {
            listener?.onResultClick(holder.resultId)
        }
        // types 1 and 2 carry the premium tag
        val type = items[position].type
        if (type == 1 || type == 2) {
            holder.premiumTag?.visibility = View.VISIBLE
        } else {
            // Hidden explicitly so that a holder reused from a premium item does not keep the tag.
            holder.premiumTag?.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun setListener(l: OnResultClickListener) {
        this.listener = l
    }

    inner class ResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val progress: ProgressBar? = itemView.findViewById(R.id.result_img_loading_progress)
        val resultImg: ImageView? = itemView.findViewById(R.id.result_img)
        /**
         * Stays 0 until the first bind.
         */
        var resultId: Int = 0
        val premiumTag: View? = itemView.findViewById(R.id.premium_tag)
    }
}
