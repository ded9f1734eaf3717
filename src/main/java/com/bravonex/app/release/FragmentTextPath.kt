/*
 * A fragment panel that edits the text item selected in the editor's photo view: it lays the text
 * along an SVG path picked from a horizontal list and sets its letter spacing and size from two
 * seek bars. On attach it keeps the host activity and the app's private preferences. Building the
 * view binds the widgets, sets the bars from the selected text, gives the text the first path if
 * it has none, and only then attaches the listeners. Each change fetches the selected item again,
 * applies the change while keeping the item's centre, and redraws. Releasing a bar saves its value
 * to preferences.
 */
package com.bravonex.app.release

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caverock.androidsvg.SVG
import com.bravonex.app.R
import com.bravonex.app.release.text.SvgItemAdapter
import com.bravonex.baselib.common.CommonBaseFragment
import com.bravonex.baselib.stat.event.TextPathReport
import com.bravonex.imagelib.TextPathManager
import java.util.HashMap
import kotlin.math.roundToInt

class FragmentTextPath : CommonBaseFragment() {
    companion object

    private var editorActivity: EditorActivity? = null
    private var preferences: SharedPreferences? = null

    /**
     * On a path click, a selected TextItem gets the key, the SVG and the path built from that SVG,
     * and the view is redrawn. If nothing is selected or the item is not text, only the click
     * report is sent.
     */
    private val pathSelectListener = object : SvgItemAdapter.OnItemClickListener {
        override fun onItemClick(key: String?, svg: SVG?) {
            var currentItem: BaseItem? = null
            if (editorActivity?.getPhotoView() != null) {
                currentItem = editorActivity?.getPhotoView()?.getSelectedItem()
            }

            if (currentItem is TextItem) {
                currentItem.keepingCenter { currentItem.applySvg(key, svg, TextPathManager.getInstance().createPath(svg), true) } // on its new path
                editorActivity?.getPhotoView()?.invalidate()
            }

            // A null or empty key is reported as "1". A key whose report key is null or empty
            // sends no report.
            if (key != null && key.isNotEmpty()) {
                val trackingKey = TextPathManager.getReportKey(key)
                if (trackingKey != null && trackingKey.isNotEmpty()) {
                    TextPathReport.reportClick(4.toByte(), trackingKey)
                }
            } else {
                TextPathReport.reportClick(4.toByte(), "1")
            }
        }
    }

    /**
     * Both bars share this listener and are told apart by the tags set in bindViews. Any other tag
     * is ignored.
     */
    private val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            var currentItem: BaseItem? = null
            if (seekBar.getTag() == "letterspace") {
                // Progress 50 is neutral; below maps towards -0.2, above towards 1.0
                var letterSpace: Float
                if (progress < 50) {
                    // Worked values: progress 0 gives -0.2, progress 25 gives 25 * -0.2 / 50 =
                    // -0.1, progress 75 gives 0.5 and progress 100 gives 1.0.
                    letterSpace = (50 - progress).toFloat() * -0.2f / 50
                } else {
                    letterSpace = (progress - 50).toFloat() * 1.0f / 50
                }

                if (editorActivity?.getPhotoView() != null) {
                    currentItem = editorActivity?.getPhotoView()?.getSelectedItem()
                }
                if (currentItem is TextItem) {
                    currentItem.keepingCenter { currentItem.setLetterSpace(letterSpace, true) }
                    editorActivity?.getPhotoView()?.invalidate()
                }
            } else if (seekBar.getTag() == "size") {
                // The scale is progress / 50, so progress 50 gives 1.0 and size 30. Progress 0
                // would give 0, which is raised to 0.02, so the text gets size 0.6 instead of
                // zero.
                var scale = (2.0f * progress.toFloat()) / 100
                if (scale == 0.0f) {
                    scale = 0.02f
                }
                if (editorActivity?.getPhotoView() != null) {
                    currentItem = editorActivity?.getPhotoView()?.getSelectedItem()
                }
                if (currentItem is TextItem) {
                    currentItem.keepingCenter { currentItem.setTextSize(30 * scale) }
                    editorActivity?.getPhotoView()?.invalidate()
                }
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
        }

        // This repeats the progress mapping because only the bar is passed in here. The size saved
        // is the scale times 30, so progress 50 saves 30.
        override fun onStopTrackingTouch(seekBar: SeekBar) {
            if (seekBar.getTag() == "letterspace") {
                var letterSpace: Float
                if (seekBar.getProgress() < 50) {
                    letterSpace = (50 - seekBar.getProgress()).toFloat() * -0.2f / 50
                } else {
                    letterSpace = (seekBar.getProgress() - 50).toFloat() * 1.0f / 50
                }
                // The preferences are null if no context was available at attach, and then nothing
                // is saved.
                var edit = preferences?.edit()
                edit?.putFloat("REE_TEXT_LETTER_SPACE", letterSpace)
                edit?.apply()
            } else if (seekBar.getTag() == "size") {
                var textSize = ((2.0f * seekBar.getProgress().toFloat()) / 100) * 30
                var edit = preferences?.edit()
                edit?.putFloat("REE_PATH_TEXT_SIZE", textSize)
                edit?.apply()
            }
        }
    }



    // Consumes clicks on the panel background
    private class EmptyClickListener : View.OnClickListener {
        /**
         * One shared instance serves every panel because the listener holds no state.
         */
        companion object {
           val instance = EmptyClickListener()
        }
        override fun onClick(view: View?) {
        }
    }


    private var letterSpaceSeekBar : SeekBar? =null
    private var pathList : RecyclerView? =null
    private var textSizeSeekBar : SeekBar? =null
    private var viewCache: HashMap<*,*>? = null

    override
    fun onAttach(activity: Activity) {
        // The cast throws if the host is not an EditorActivity, so this panel can only live inside
        // that activity.
        this.editorActivity = (activity as EditorActivity)
        var context: Context? = getContext()
        // The preferences file is named after the app's package name and is opened in private
        // mode.
        preferences = context?.getSharedPreferences(getContext()?.packageName, Context.MODE_PRIVATE)
        super.onAttach(activity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The layout is inflated with no parent, so the layout parameters of its root are not
        // applied against the container.
        var view = inflater.inflate(R.layout.photo_htap_txet_tnemgarf, null)
        bindViews(view)
        // The show event is reported each time the view is created, not only the first time the
        // panel opens.
        TextPathReport.reportShow(4.toByte(), "0")
        return view
    }

    private fun bindViews(view: View) {
        view.findViewById<View>(R.id.root).setOnClickListener(EmptyClickListener.Companion.instance)
        textSizeSeekBar = view.findViewById(R.id.text_size_seekbar)
        textSizeSeekBar?.setTag("size")

        letterSpaceSeekBar = view.findViewById(R.id.text_letterspace_seekbar)
        letterSpaceSeekBar?.setTag("letterspace")

        pathList = view.findViewById(R.id.path_list)
        pathList?.setLayoutManager(LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false))

        val dataList = TextPathManager.getInstance().getPathItems()
        var adapter = SvgItemAdapter(getContext(), dataList)
        adapter.setOnItemClickListener(pathSelectListener)

        var currentItem: BaseItem? = null
        if (editorActivity?.getPhotoView() != null) {
            currentItem = editorActivity?.getPhotoView()?.getSelectedItem()
        }
        if (currentItem is TextItem) {
            val progress: Int
            if (letterSpaceSeekBar!= null) {
                if (currentItem.getLetterSpace() < 0) {
                    // This inverts the letter-space mapping used by the listener: -0.1 gives 50 -
                    // round(0.5 * 50) = 25, and 0.5 gives 50 + 25 = 75.
                    progress = 50 - (currentItem.getLetterSpace() / -0.2f * 50).roundToInt()
                } else {
                    progress = 50 + (currentItem.getLetterSpace() * 50).roundToInt()
                }
                letterSpaceSeekBar?.setProgress(progress)
            }

            if (textSizeSeekBar != null) {
                // Inverts the size mapping: a text size of 30 gives progress 50, rounded so a size
                // the bar set reopens at its step. Sizes above 60 give progress beyond 100.
                textSizeSeekBar?.setProgress(((currentItem.getTextSize() / 30 / 2.0f) * 100).roundToInt())
            }

            // A text without an SVG gets the first list entry, with its path built from the
            // entry's path source. This gives the list a key to highlight below.
            if (!currentItem.hasSvg() && dataList.size > 0) {
                currentItem.keepingCenter { currentItem.applySvg(dataList[0].getKey(), dataList[0].getSvg(), TextPathManager.getInstance().createPath(dataList[0].getPathSource()), true) }
            }
            // The list highlights the selected item's key.
            adapter.selectKey(currentItem.getSelectedKey())
        }
        pathList?.setAdapter(adapter)
        // Listened to only once the bars are set from the text, so a size off the bar's steps
        // (a new text's 28) is not written back as the step's size on opening.
        textSizeSeekBar?.setOnSeekBarChangeListener(this.seekBarListener)
        letterSpaceSeekBar?.setOnSeekBarChangeListener(this.seekBarListener)
    }

    /**
     * Empties the view cache if one exists. It is called from onDestroyView.
     */
    fun clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache!!.clear()
        }
    }

    public override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
