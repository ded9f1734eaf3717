/*
 * Caches the root, image and icon-font text views of one adapter row, looked up once when the
 * holder is created.
 */
package com.bravonex.app.release.text

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.R
import com.bravonex.baselib.view.IconFontTextView

class SvgItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {
  val rootView: View = v.findViewById(R.id.path_item_root)
  val imageView: ImageView = v.findViewById(R.id.svg_img)
  val clearIcon: IconFontTextView = v.findViewById(R.id.clear_icon)
}
