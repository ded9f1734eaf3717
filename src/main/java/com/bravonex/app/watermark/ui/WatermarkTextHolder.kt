/*
 * Caches a text watermark row's views and binds a watermark string to them. An empty or missing
 * string turns the row into an add-mark prompt; otherwise the string is shown. setOnItemClick
 * routes a tap anywhere on the row to the caller's callback.
 */
package com.bravonex.app.watermark.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.R

class WatermarkTextHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val text: TextView = itemView.findViewById(R.id.wmText)
    val text2: TextView = itemView.findViewById(R.id.wmText2)
    val bizText: TextView = itemView.findViewById(R.id.wmTextBiz)
    val bizText2: TextView = itemView.findViewById(R.id.wmTextBiz2)
    val markText: TextView = itemView.findViewById(R.id.wmAddMark)
    val deleteMark: View = itemView.findViewById(R.id.wmDeleteMark)
    val spaceMark: View = itemView.findViewById(R.id.wmSpaceMark)
    val premium = itemView.findViewById<View>(R.id.wmPremium)

    fun bind(textWatermark: String?) {
        // Null and "" are treated alike: all four text views are hidden and only the add-mark
        // prompt shows.
        if (textWatermark.isNullOrEmpty()) {
            text.visibility = View.GONE
            text2.visibility = View.GONE
            bizText.visibility = View.GONE
            bizText2.visibility = View.GONE
            markText.visibility = View.VISIBLE
        } else {
            // The same string goes into text and text2, and the add-mark prompt is hidden.
            text.text = textWatermark
            text2.text = textWatermark
            markText.visibility = View.GONE
        }
    }

    //Create item onClickListener
    fun setOnItemClick(block: () -> Unit) {
        itemView.setOnClickListener {
            block()
        }
    }

}
