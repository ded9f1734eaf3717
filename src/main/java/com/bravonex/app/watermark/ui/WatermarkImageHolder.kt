/*
 * Caches a list row's image view, found by id once when the holder is created.
 */
package com.bravonex.app.watermark.ui

import android.view.View
import android.widget.ImageView
import com.bravonex.app.R

class WatermarkImageHolder(itemView: View) : ClickViewHolder(itemView) {
    val image: ImageView = itemView.findViewById(R.id.image)
}
