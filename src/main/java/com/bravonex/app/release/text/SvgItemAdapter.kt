/*
 * Shows SVG items in a RecyclerView with an extra close cell at position 0, so row N displays
 * svgItemList[N - 1]. The selection is held as a key. A click stores the new key, passes the key
 * and path SVG to the listener (both null for the close cell), then rebinds every row so the
 * highlight colors follow the selection. Each show event is reported at most once per adapter
 * instance, tracked in loggedKeys.
 */
package com.bravonex.app.release.text

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.caverock.androidsvg.SVG
import com.bravonex.app.R
import com.bravonex.baselib.stat.event.TextPathReport
import com.bravonex.imagelib.SvgBitmapHelper
import com.bravonex.imagelib.SvgItem

class SvgItemAdapter(
    private val context: Context?,
    private val svgItemList: ArrayList<SvgItem>
) : RecyclerView.Adapter<SvgItemViewHolder>() {

  /**
   * Click callback; key and svgIcon are both null when the leading close cell is clicked.
   */
  interface OnItemClickListener {
    fun onItemClick(key: String?, svgIcon: SVG?)
  }

  /**
   * Key of the selected item; null means nothing is selected, and then the close cell gets the
   * highlighted color.
   */
  private var selectedKey: String? = null
  private var listener: OnItemClickListener? = null

  /**
   * Keys already reported as shown, with "1" standing for the close cell, so rebinding during
   * scrolling does not report twice.
   */
  private val loggedKeys = ArrayList<String>()

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SvgItemViewHolder {
    val view = LayoutInflater.from(context).inflate(R.layout.photo_htap_txet_meti, parent, false)
    return SvgItemViewHolder(view)
  }

  /**
   * One extra row for the close cell: 3 items give 4 rows, with row 0 the close cell and row 3
   * showing svgItemList[2].
   */
  override fun getItemCount(): Int = svgItemList.size + 1

  override fun onBindViewHolder(holder: SvgItemViewHolder, position: Int) {
    if (position == 0) {
      // 显示"关闭"按钮
      holder.imageView.visibility = View.GONE
      holder.clearIcon.visibility = View.VISIBLE
      if(selectedKey == null){
        holder.clearIcon.setTextColor(context?.resources?.getColor(R.color.photo_dekcilc_rennab_roloc_meti_txet)!!)
      }else{
        holder.clearIcon.setTextColor(context?.resources?.getColor(R.color.photo_detcelesnu_meti_htap_txet)!!)
      }

      // 关闭按钮的"show"事件
      if (!loggedKeys.contains("1")) {
        loggedKeys.add("1")
        TextPathReport.report(
            4.toByte(),
            "1"
        )
      }
    } else {
      holder.imageView.visibility = View.VISIBLE
      holder.clearIcon.visibility = View.GONE

      // Selection is matched by key, so every item sharing the selected key renders in the
      // highlighted color.
      if (svgItemList[position - 1].key == selectedKey) {
        // 显示选中的svg
        holder.imageView.setImageBitmap(
            SvgBitmapHelper.getInstance()
                .renderBitmap(
                    svgItemList[position - 1].displaySvg,
                    context?.resources?.getColor(R.color.photo_dekcilc_rennab_roloc_meti_txet),
                    25f
                )
        )
      } else {
        // 显示未选中的svg
          holder.imageView.setImageBitmap(
              SvgBitmapHelper.getInstance()
                  .renderBitmap(
                      svgItemList[position - 1].displaySvg,
                      context?.resources?.getColor(R.color.photo_detcelesnu_meti_htap_txet),
                      25f
                  )
          )

      }

      // 记录"show"事件
      val key = SvgBitmapHelper.getReportKey(svgItemList[position - 1].key)
      // getReportKey may give null or an empty string, and then nothing is reported.
      if (!key.isNullOrEmpty() && !loggedKeys.contains(key)) {
        loggedKeys.add(key)
        TextPathReport.report(
            4.toByte(),
            key
        )
      }
    }

    // The position is captured at bind time; notifyDataSetChanged then rebinds all visible rows so
    // both the old and new selection repaint.
    holder.rootView.setOnClickListener {
      val svgIcon = if (position == 0) null else svgItemList[position - 1].pathSvg
      val key = if (position == 0) null else svgItemList[position - 1].key
      selectKey(key)

      listener?.onItemClick(key, svgIcon)

      notifyDataSetChanged()
    }
  }

  /**
   * Only stores the key; the caller must trigger a redraw, as the click handler does with
   * notifyDataSetChanged.
   */
  fun selectKey(key: String?) {
    selectedKey = key
  }

  fun setOnItemClickListener(listener: OnItemClickListener) {
    this.listener = listener
  }
}
