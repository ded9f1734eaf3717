/*
 * Same tap-to-block wiring as ClickViewHolder, but final, so it cannot be subclassed.
 */
package com.bravonex.app.watermark.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ClickViewHolder2(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bindClickAction(block: () -> Unit) {
        itemView.setOnClickListener { block() }
    }
}
