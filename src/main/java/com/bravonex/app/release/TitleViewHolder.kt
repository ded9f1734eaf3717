/*
 * Holds a title row whose text view is looked up once and may be null if the layout lacks it.
 */
package com.bravonex.app.release

import android.view.View
import android.widget.TextView
import com.bravonex.app.R

class TitleViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {

    internal val titleView: TextView? = itemView.findViewById(R.id.title)
}
