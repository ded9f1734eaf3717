package com.bravonex.app.watermark.ui

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy

/**
 * 使用 Glide 加载单张水印图片到 ImageView
 *
 * @param image 目标 ImageView
 * @param url   图片 URL
 */
fun loadImage(image: ImageView, url: String) {
    // The request follows the view context's lifecycle. IMMEDIATE priority puts it ahead of other
    // queued loads.
    Glide.with(image.context)
        .load(url)
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .skipMemoryCache(true)
        .priority(Priority.IMMEDIATE)
        .centerCrop()
        .dontAnimate()
        .into(image)
}
