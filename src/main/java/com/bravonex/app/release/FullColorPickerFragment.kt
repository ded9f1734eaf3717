/*
 * Shows a hue slider, a saturation/value square and a hex text field, keeps them in step, and
 * pushes the picked background color to preferences, the activity's BgViewModel channel and
 * BgColorHelper. onAttach must supply the view model before onCreateView inflates the layout and
 * calls initView, which seeds every control from the last saved color. Picker drags flow through
 * the SatValPicker listeners: they rewrite the hex field, update selectedColor and preferences,
 * and offer the color to pageChannel. Typed hex flows the other way through hexTextWatcher, which
 * moves the pickers. The two flags stop each path from re-entering the other.
 */
package com.bravonex.app.release

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import com.azeesoft.lib.colorpicker.HuePicker
import com.azeesoft.lib.colorpicker.SatValPicker
import com.bravonex.app.R
import com.bravonex.app.release.bgcolor.BgColorHelper
import com.bravonex.app.release.model.BgViewModel
import com.bravonex.baselib.common.CommonBaseFragment
import com.bravonex.baselib.prefs.AppPrefs as GlobalPrefManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Acts as its own CoroutineScope on the main dispatcher, parented to job, which onDestroy cancels;
 * the job is never recreated, so nothing can be launched from this instance afterwards.
 */
open class FullColorPickerFragment : CommonBaseFragment(), CoroutineScope {
    companion object {
        const val TAG = "FullColorPickerFragment"
    }

    /**
     * Scoped to the host activity, so other fragments of the same activity share this instance; it
     * stays null if the fragment is attached to a context that is not a FragmentActivity, which is
     * why every use goes through ?.
     */
    protected var viewModel: BgViewModel? = null
        private set
    private var activity: FragmentActivity? = null
    protected var rootView: ViewGroup? = null
    /**
     * Listeners compare incoming colors with this to skip rewriting the hex field when the color
     * has not changed; it is null until initView assigns the starting color.
     */
    private var selectedColor: Int? = null

    // Flags that keep the text watcher from treating programmatic updates as user edits
    private var notifyListeners = true
    /**
     * Only setColorHexText clears this, and only for the duration of its own setText call.
     */
    private var hexWatcherEnabled = true

    private var job = Job()
    private var scopeContext: CoroutineContext = Dispatchers.Main.immediate + job

    override val coroutineContext: CoroutineContext
        get() = scopeContext

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentActivity) {
            activity = context
            // The activity, not the fragment, is the ViewModel owner here, so the model outlives
            // this fragment's view.
            viewModel = ViewModelProviders.of(activity!!).get(BgViewModel::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the view; if the root is not a
        // ViewGroup, rootView becomes null and initView does nothing.
        val rootView: ViewGroup? =
            inflater.inflate(R.layout.photo_tuoyal_rekcip_roloc_lluf, container, false) as? ViewGroup
        this.rootView = rootView
        initView()
        return rootView
    }

    /**
     * Requires rootView to be set first; reads the last saved color, converts it to HSV and seeds
     * both pickers and the hex field from it.
     */
    protected fun initView() {
        rootView?.let { view ->
            val isFirstTimeEnter = GlobalPrefManager.getInstance().colorPickerFirstTimeEnter
            val initColor = GlobalPrefManager.getInstance().lastColorPickerValueForBg
            val hsv: FloatArray = floatArrayOf(0.0F, 0.0F, 0.0F)
            // RGBToHSV ignores alpha and fills hue in degrees and saturation and value as 0 to 1
            // fractions.
            android.graphics.Color.RGBToHSV(
                android.graphics.Color.red(initColor),
                android.graphics.Color.green(initColor),
                android.graphics.Color.blue(initColor),
                hsv
            )

            // On the very first entry the saved color is ignored in favour of hue 0 at half
            // saturation and half value, a muted red.
            if (isFirstTimeEnter) {
                hsv[0] = 0F
                hsv[1] = 0.5F
                hsv[2] = 0.5F
            }

            view.findViewById<HuePicker>(R.id.huePicker)?.apply {
                setOnHuePickedListener(huePickedListener)
            }
            view.findViewById<HuePicker>(R.id.huePicker)?.apply {
                setOnHuePickedUpListener(huePickedUpListener)
            }
            view.findViewById<HuePicker>(R.id.huePicker).setHue(hsv[0], true)
            view.findViewById<SatValPicker>(R.id.satValPicker).setSaturationAndValue(hsv[1], hsv[2])

            // The slider's progress is whole hue degrees, so a hue of 210.7 is shown as 210.
            view.findViewById<HuePicker>(R.id.huePicker).setMax(359)
            view.findViewById<HuePicker>(R.id.huePicker).setProgress(hsv[0].toInt())
            launch {
                view.findViewById<HuePicker>(R.id.huePicker).setProgress(hsv[0].toInt())
            }
            view.findViewById<HuePicker>(R.id.huePicker)
                .setThumb(view.resources.getDrawable(R.drawable.photo_dilos_etihw_bmuht))
            // HSVToColor yields a fully opaque color, so masking to the low 24 bits drops only the
            // alpha byte.
            val initColorVal = Color.HSVToColor(hsv)
            // Only the RGB part is formatted, so the field gets six digits, for example "808080".
            val hexVal = String.format("%06x", initColorVal and 0xFFFFFF)
            setColorHexText(initColorVal, hexVal)
            // init selectedColor
            selectedColor = initColorVal
            // Saving the default on first entry means the next visit starts from the same color.
            if (isFirstTimeEnter) {
                GlobalPrefManager.getInstance().lastColorPickerValueForBg = initColorVal
            }
            view.findViewById<SatValPicker>(R.id.satValPicker)
                .setOnColorSelectedListener(object : SatValPicker.OnColorSelectedListener {
                    override fun onColorSelected(color: Int, hexVal: String) {
                    }
                })
            // While the finger moves, the color is saved and offered to the channel but not
            // committed; committing waits for the up listener.
            view.findViewById<SatValPicker>(R.id.satValPicker)
                .setOnColorSelectedMoveListener(object : SatValPicker.OnColorSelectedListener {
                    override fun onColorSelected(color: Int, hexVal: String) {
                        // **手指滑动中调用**
                        if (notifyListeners) {
                            if (selectedColor == null || selectedColor!!.toInt() != color) {
                                setColorHexText(color, hexVal)
                            }
                        }

                        selectedColor = color
                        // update last selected color value
                        GlobalPrefManager.getInstance().lastColorPickerValueForBg = color
                        viewModel?.pageChannel?.offer(color)
                    }
                })
            // The same as the move listener, except that a change is committed at once when the
            // picker reports commitChange.
            view.findViewById<SatValPicker>(R.id.satValPicker)
                .setOnColorSelectedFromHueListener(object : SatValPicker.OnColorSelectedFromHueListener {
                    override fun onColorSelected(color: Int, hexVal: String, commitChange: Boolean) {
                        // **手指滑动中调用**
                        if (notifyListeners) {
                            if (selectedColor == null || selectedColor!!.toInt() != color) {
                                setColorHexText(color, hexVal)
                            }
                        }

                        selectedColor = color
                        // update last selected color value
                        if (commitChange) {
                            commitColor(color)
                        }
                        GlobalPrefManager.getInstance().lastColorPickerValueForBg = color
                        viewModel?.pageChannel?.offer(color)
                    }
                })

            // On release the color is committed; the preference value stays whatever the last move
            // event stored.
            view.findViewById<SatValPicker>(R.id.satValPicker)
                .setOnColorSelectedUpListener(object : SatValPicker.OnColorSelectedListener {
                    override fun onColorSelected(color: Int, hexVal: String) {
                        // **手指离开屏幕时调用**
                        if (notifyListeners) {
                            if (selectedColor == null || selectedColor!!.toInt() != color) {
                                setColorHexText(color, hexVal)
                            }
                        }

                        selectedColor = color
                        // update last selected color value
                        commitColor(color)
                        viewModel?.pageChannel?.offer(color)
                    }
                })
            hexWatcherEnabled = true
            view.findViewById<EditText>(R.id.colorHex)?.addTextChangedListener(hexTextWatcher)
            view.findViewById<EditText>(R.id.colorHex)?.setOnClickListener {
                view.findViewById<EditText>(R.id.colorHex)?.requestFocus()
                view.findViewById<EditText>(R.id.colorHex)?.isCursorVisible = true
            }
            // Enter on key-down drops focus, hides the cursor and the keyboard, and consumes the
            // event; every other key or action passes through.
            view.findViewById<EditText>(R.id.colorHex).setOnKeyListener { v, keyCode, event ->
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.keyCode == KeyEvent.KEYCODE_ENTER) {
                        view.findViewById<EditText>(R.id.colorHex)?.clearFocus()
                        view.findViewById<EditText>(R.id.colorHex)?.isCursorVisible = false
                        hideKeyboard()
                        true
                    } else false
                } else false
            }
            // Cleared on every initView, so the first-time default is applied only once per
            // install of the preference.
            GlobalPrefManager.getInstance().setColorPickerFirstTimeEnter(false)
        }
    }

    private val editorActionListener =
        object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (event != null && event.action == KeyEvent.ACTION_DOWN) {
                    if (event.keyCode == KeyEvent.KEYCODE_ENTER) {
                        rootView?.findViewById<EditText>(R.id.colorHex)?.clearFocus()
                        rootView?.findViewById<EditText>(R.id.colorHex)?.isCursorVisible = false
                        hideKeyboard()
                    }
                }
                return false
            }
        }

    /**
     * Short input is padded on the right, so "8" becomes "800000" and moves the pickers to
     * 0x800000 without committing; only exactly six characters commit. Non-hex text, or eight
     * digits above 7FFFFFFF, make parseInt throw; the exception is caught and the pickers stay
     * put. Empty text pads to "000000", which is black.
     */
    private val hexTextWatcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (!hexWatcherEnabled) {
                // detect programmatic modification, skip this process
                return
            }
            var color: Int
            val padCount = 6 - (s ?: "").length
            var paddedText = s?.toString() ?: ""
            if (padCount > 0) {
                for (i in 0 until padCount) {
                    paddedText += "0"
                }
            }
            // detect programmatic modification, skip UpdateRequest notification
            notifyListeners = false
            try {
                color = Integer.parseInt(paddedText, 16)
                val textLength = s?.length ?: 0
                if (6 - textLength == 0) {
                    // Forces full alpha, so "0000FF" commits 0xFF0000FF.
                    val selection = 0xff000000.toInt() or color

                    selectedColor = selection
                    // update last selected color value
                    GlobalPrefManager.getInstance().lastColorPickerValueForBg = selection
                    commitColor(selection)
                    viewModel?.pageChannel?.offer(selection)
                }

                // Uses the unmasked parsed value; alpha makes no difference because RGBToHSV
                // ignores it.
                val hsv: FloatArray = floatArrayOf(0.0F, 0.0F, 0.0F)
                android.graphics.Color.RGBToHSV(
                    android.graphics.Color.red(color),
                    android.graphics.Color.green(color),
                    android.graphics.Color.blue(color),
                    hsv
                )
                rootView!!.findViewById<HuePicker>(R.id.huePicker).setHue(hsv[0], false)
                rootView!!.findViewById<SatValPicker>(R.id.satValPicker).setSaturationAndValue(hsv[1], hsv[2])
                // The hue listener is detached around setProgress so the programmatic progress
                // change cannot reach refreshSatValPicker, then it is put back.
                rootView?.findViewById<HuePicker>(R.id.huePicker)?.setOnHuePickedListener(null)
                rootView!!.findViewById<HuePicker>(R.id.huePicker).setProgress(hsv[0].toInt())
                rootView?.findViewById<HuePicker>(R.id.huePicker)?.setOnHuePickedListener(huePickedListener)
            } catch (e: Exception) {
            }
            // Reset after the try/catch so a failed parse still restores picker-to-field updates.
            notifyListeners = true
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(s: Editable?) {
        }
    }

    /**
     * Forwards each hue change to the saturation/value square so its colors follow the hue.
     */
    private val huePickedListener =
        object : HuePicker.OnHuePickedListener {
            override fun onHuePicked(x: Float, sendToObservers: Boolean) {
                rootView?.findViewById<SatValPicker>(R.id.satValPicker)
                    ?.refreshSatValPicker(x, sendToObservers)
            }
        }

    /**
     * Same forwarding on release, passing true as the third argument to refreshSatValPicker.
     */
    private val huePickedUpListener =
        object : HuePicker.OnHuePickedListener {
            override fun onHuePicked(x: Float, sendToObservers: Boolean) {
                rootView?.findViewById<SatValPicker>(R.id.satValPicker)
                    ?.refreshSatValPicker(x, sendToObservers, true)
            }
        }

    /**
     * Tries both hide flags against the hex field's window, then sets the whole activity window to
     * pan mode with the keyboard always hidden.
     */
    private fun hideKeyboard() {
        rootView?.findViewById<EditText>(R.id.colorHex)?.let { view ->
            val imm: InputMethodManager? =
                context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            imm?.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_IMPLICIT_ONLY)
        }

        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        )
    }

    /**
     * A nine-character value keeps its last six characters, so "#FF808080" becomes "808080"; the
     * text is uppercased. Removing the watcher and clearing hexWatcherEnabled keep this setText
     * from being parsed as a user edit.
     */
    private fun setColorHexText(selectedColor: Int, hexVal: String) {
        var hexVal = hexVal
        if (hexVal.length == 9) {
            hexVal = hexVal.substring(3, 9)
        }
        rootView?.let {
            hexWatcherEnabled = false
            it.findViewById<EditText>(R.id.colorHex)?.removeTextChangedListener(hexTextWatcher)
            it.findViewById<EditText>(R.id.colorHex)?.setText(hexVal.uppercase())
            it.findViewById<EditText>(R.id.colorHex)?.addTextChangedListener(hexTextWatcher)
            hexWatcherEnabled = true
            it.findViewById<EditText>(R.id.colorHex)?.clearFocus()
            it.findViewById<EditText>(R.id.colorHex)?.isCursorVisible = false
            hideKeyboard()
        }
    }

    /**
     * Hands the color to BgColorHelper and turns on the view model's loading state; callers handle
     * preferences and the channel themselves.
     */
    private fun commitColor(selectedColor: Int) {
        BgColorHelper.selectColor(selectedColor)
        viewModel?.setLoading(true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onPause() {
        super.onPause()
        // Ensures the keyboard does not stay open after the fragment leaves the foreground.
        hideKeyboard()
    }

    override fun onDestroy() {
        super.onDestroy()
        hideKeyboard()
        // Cancels any coroutine still pending from initView's launch.
        job.cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
