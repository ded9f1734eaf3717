/*
 * Caches a watermark row's views (label, image, delete and space marks, premium badge), each found
 * by id once at creation, and lets callers attach a click handler to the whole row.
 */
package com.bravonex.app.watermark.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.R

class WatermarkMarkHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val text: TextView = itemView.findViewById(R.id.wmText)
    val image: ImageView = itemView.findViewById(R.id.wmImage)
    val deleteMark: View = itemView.findViewById(R.id.wmDeleteMark)
    val spaceMark: View = itemView.findViewById(R.id.wmSpaceMark)
    val premium = itemView.findViewById<View>(R.id.wmPremium)

    //Create item onClickListener
    fun setOnItemClick(block: () -> Unit) {
        // Each call replaces any earlier listener on the row, since a view keeps one click
        // listener.
        itemView.setOnClickListener {
            block()
        }
    }

}
