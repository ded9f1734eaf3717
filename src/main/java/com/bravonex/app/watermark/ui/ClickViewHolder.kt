/*
 * Lets a RecyclerView holder run a caller-given action whenever its whole item view is tapped.
 */
package com.bravonex.app.watermark.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * 将点击事件委托到外部函数的基础 holder。
 */
open class ClickViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bindClickAction(block: () -> Unit) {
        // Each call replaces the earlier listener, so only the latest block runs.
        itemView.setOnClickListener { block() }
    }
}
