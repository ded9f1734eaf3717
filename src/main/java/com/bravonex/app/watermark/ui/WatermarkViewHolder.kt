/*
 * Holds the views of one image watermark row, found once when the holder is created so that
 * binding does not search the layout again. setClickAction replaces the row's click listener on
 * each call, so only the last action bound fires.
 */
package com.bravonex.app.watermark.ui

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.R

class WatermarkViewHolder(
    itemView: View
) : RecyclerView.ViewHolder(itemView) {
    lateinit var image: ImageView
    lateinit var wmDeleteMark: View
    lateinit var wmSpaceMark: View
    lateinit var wmPremium: View

    init {
        image = itemView.findViewById(R.id.image)
        wmDeleteMark = itemView.findViewById(R.id.wmDeleteMark)
        wmSpaceMark = itemView.findViewById(R.id.wmSpaceMark)
        wmPremium = itemView.findViewById(R.id.wmPremium)
    }

    fun setClickAction(block: () -> Unit) {
        itemView.setOnClickListener { block.invoke() }
    }
}
