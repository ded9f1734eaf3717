/*
 * Fragment panel that edits the text item currently selected in the editor's photo view: three
 * buttons set its alignment and two seek bars set its letter and line spacing. onAttach must run
 * first, since it stores the host editor and the preferences that the other methods read.
 * onCreateView wires the controls and loads the selected text's current values into them. While a
 * bar is dragged, the shared listener changes the text live; on release it saves the chosen
 * spacing to preferences and sends a one-time report for that bar.
 */
package com.bravonex.app.release

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Layout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import com.bravonex.app.R
import com.bravonex.baselib.common.CommonBaseFragment
import com.bravonex.baselib.report.event.TextEditReport
import com.bravonex.baselib.view.IconFontTextView
import kotlin.math.roundToInt

/**
 * 文字对齐方式设置
 */
class FragmentTextAlign : CommonBaseFragment(), View.OnClickListener {
    /**
     * Alignment buttons: the one matching the current alignment gets the highlight color, and
     * after a click the other two get the normal color.
     */
    private var leftButton: IconFontTextView? = null
    private var centerButton: IconFontTextView? = null
    private var rightButton: IconFontTextView? = null
    /**
     * Both bars share seekListener, which tells them apart only by the tag string set in
     * onCreateView.
     */
    private var letterSeekBar: SeekBar? = null
    private var lineSeekBar: SeekBar? = null

    /**
     * Host editor, from which each handler reads the selected item at the moment of the event, so
     * a change goes to whichever text is selected then.
     */
    private var editor: EditorActivity? = null
    /**
     * App-private preferences file named after the package; it keeps the last chosen spacings
     * under the REE_TEXT_* keys.
     */
    private var preferences: SharedPreferences? = null

    /**
     * These guards make each bar's report go out at most once per fragment instance, on the first
     * release of that bar.
     */
    private var letterSpaceApplied = false
    private var lineSpaceApplied = false

    private val seekListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (seekBar.tag == "letter") {
                // Progress 50 means zero spacing. Below 50 the bar scales down to -0.2 at progress
                // 0, so progress 25 gives 25 * -0.2 / 50 = -0.1. Above 50 each step adds 0.02, so
                // progress 100 gives 1.0.
                val letterSpace = if (progress < 50) (50 - progress) * -0.2f / 50
                else (progress - 50) / 50f
                // Only a selected TextItem is changed; with no selection or another kind of item,
                // the drag only moves the bar.
                val item = editor?.getPhotoView()?.selectedItem
                if (item is TextItem) {
                    item.keepingCenter { item.setLetterSpacing(letterSpace, true) }
                    editor?.getPhotoView()?.invalidate()
                }
            } else if (seekBar.tag == "line") {
                // Each progress step adds 0.02, so progress 50 gives 1.0. Progress 0 is raised to
                // 0.02, so the live value never reaches 0.
                var lineSpace = progress * 2.0f / 100
                if (lineSpace == 0f) {
                    lineSpace = 0.02f
                }
                val item = editor?.getPhotoView()?.selectedItem
                if (item is TextItem) {
                    item.keepingCenter { item.setLineSpacing(lineSpace, true) }
                    editor?.getPhotoView()?.invalidate()
                }
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        // Saving happens only on release, so preferences are written once per drag. The value is
        // recomputed from the bar's final progress with the same mapping as onProgressChanged.
        override fun onStopTrackingTouch(seekBar: SeekBar) {
            if (seekBar.tag == "letter") {
                val letterSpace = if (seekBar.progress < 50) (50 - seekBar.progress) * -0.2f / 50
                else (seekBar.progress - 50) / 50f
                preferences?.edit()?.putFloat("REE_TEXT_LETTER_SPACE", letterSpace)?.apply()
                if (!letterSpaceApplied) {
                    TextEditReport(5.toByte(), 20.toByte()).report()
                    letterSpaceApplied = true
                }
            } else if (seekBar.tag == "line") {
                // The 0.02 floor used while dragging is not applied here, so progress 0 is stored
                // as 0; EditorTextTool.addText raises it to 0.02 for the next text.
                val lineSpace = seekBar.progress * 2f / 100
                preferences?.edit()?.putFloat("REE_TEXT_LINE_SPACE", lineSpace)?.apply()
                if (!lineSpaceApplied) {
                    TextEditReport(5.toByte(), 21.toByte()).report()
                    lineSpaceApplied = true
                }
            }
        }
    }

    /**
     * The host must be an EditorActivity: the unchecked cast throws for any other activity.
     */
    override fun onAttach(activity: Activity) {
        editor = activity as EditorActivity
        preferences = context?.getSharedPreferences(context?.packageName, Context.MODE_PRIVATE)
        super.onAttach(activity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated with a null parent, so the root's layout parameters from the XML are not
        // resolved against a container.
        val root = inflater.inflate(R.layout.photo_tsil_ngila_tnemgarf, null)
        // Clicks on the root reach onClick but match no branch, so they are consumed with no
        // effect.
        root.findViewById<View>(R.id.root_view)?.setOnClickListener(this)
        leftButton = root.findViewById(R.id.btn_left_align) as IconFontTextView?
        leftButton?.setOnClickListener(this)
        centerButton = root.findViewById(R.id.btn_center_align) as IconFontTextView?
        centerButton?.setOnClickListener(this)
        rightButton = root.findViewById(R.id.btn_right_align) as IconFontTextView?
        rightButton?.setOnClickListener(this)

        letterSeekBar = root.findViewById(R.id.letter_seek_bar) as SeekBar?
        letterSeekBar?.tag = "letter"
        letterSeekBar?.setOnSeekBarChangeListener(seekListener)

        lineSeekBar = root.findViewById(R.id.line_seek_bar) as SeekBar?
        lineSeekBar?.tag = "line"
        lineSeekBar?.setOnSeekBarChangeListener(seekListener)

        // Controls start from the selected text's current state. If no TextItem is selected, the
        // bars keep their layout defaults and no button is highlighted.
        val item = editor?.getPhotoView()?.selectedItem
        if (item is TextItem) {
            item.getAlignment().let {
                when (it) {
                    Layout.Alignment.ALIGN_NORMAL -> leftButton?.setTextColor(Color.parseColor("#00dcec"))
                    Layout.Alignment.ALIGN_CENTER -> centerButton?.setTextColor(Color.parseColor("#00dcec"))
                    Layout.Alignment.ALIGN_OPPOSITE -> rightButton?.setTextColor(Color.parseColor("#00dcec"))
                    else -> {}
                }
            }
            // This inverts the letter-spacing mapping: -0.1 gives 50 - 25 = 25, and 0.5 gives 50 +
            // 25 = 75. Rounding keeps float error (40.99998 for position 9) from moving it a step.
            letterSeekBar?.progress = if (item.getLetterSpacing() < 0) 50 - (item.getLetterSpacing() / -0.2f * 50).roundToInt() else 50 + (item.getLetterSpacing() * 50).roundToInt()
            // This inverts the line mapping: spacing 1.0 gives 1.0 / 2 * 100 = 50, and the 0.02
            // floor gives 1.
            lineSeekBar?.progress = (item.getLineSpacing() / 2.0f * 100).roundToInt()
        }

        // Below Lollipop the letter-spacing icon and bar are hidden, so only alignment and line
        // spacing can be changed there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            root.findViewById<View>(R.id.letter_space_icon)?.visibility = View.GONE
            letterSeekBar?.visibility = View.GONE
        }

        return root
    }

    /**
     * Returns with no effect while the editor is null or finishing.
     */
    override fun onClick(view: View?) {
        editor?.let {
            if (editor?.isFinishing == true) {
                return
            }
            when (view?.id) {
                R.id.btn_left_align -> {
                    leftButton?.setTextColor(Color.parseColor("#00dcec"))
                    centerButton?.setTextColor(resources.getColor(R.color.photo_etihw_gp))
                    rightButton?.setTextColor(resources.getColor(R.color.photo_etihw_gp))
                    val item = editor?.getPhotoView()?.selectedItem
                    if (item is TextItem) {
                        // Alignment is set and the view redrawn only when the value changes; the
                        // buttons are recolored either way.
                        if (item.getAlignment() != Layout.Alignment.ALIGN_NORMAL) {
                            item.setAlignment(Layout.Alignment.ALIGN_NORMAL)
                            editor?.getPhotoView()?.invalidate()
                        }
                    }
                }
                // Same steps as the left branch, with ALIGN_CENTER.
                R.id.btn_center_align -> {
                    leftButton?.setTextColor(resources.getColor(R.color.photo_etihw_gp))
                    centerButton?.setTextColor(Color.parseColor("#00dcec"))
                    rightButton?.setTextColor(resources.getColor(R.color.photo_etihw_gp))
                    val item = editor?.getPhotoView()?.selectedItem
                    if (item is TextItem) {
                        if (item.getAlignment() != Layout.Alignment.ALIGN_CENTER) {
                            item.setAlignment(Layout.Alignment.ALIGN_CENTER)
                            editor?.getPhotoView()?.invalidate()
                        }
                    }
                }
                // Same steps as the left branch, with ALIGN_OPPOSITE.
                R.id.btn_right_align -> {
                    leftButton?.setTextColor(resources.getColor(R.color.photo_etihw_gp))
                    centerButton?.setTextColor(resources.getColor(R.color.photo_etihw_gp))
                    rightButton?.setTextColor(Color.parseColor("#00dcec"))
                    val item = editor?.getPhotoView()?.selectedItem
                    if (item is TextItem) {
                        if (item.getAlignment() != Layout.Alignment.ALIGN_OPPOSITE) {
                            item.setAlignment(Layout.Alignment.ALIGN_OPPOSITE)
                            editor?.getPhotoView()?.invalidate()
                        }
                    }
                }
            }
        }
    }

    private var viewCache: HashMap<Int, View>? = null
    private fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * The view cache is cleared after the base class has torn down the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    companion object
}
