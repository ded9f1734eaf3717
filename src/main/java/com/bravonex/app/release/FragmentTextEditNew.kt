/*
 * Runs an on-screen box for editing the text and alignment of a TextItem and writes the result
 * back into the item. create stores the item, the waiting continuation and a length limit.
 * onCreateView fills the box, and a pre-draw listener then brings up the tool bar and keyboard and
 * attaches the text watcher. onGlobalLayout watches the window for the keyboard; when the keyboard
 * closes the edit is committed through confirmText unless cancelled is already set. Confirm,
 * Cancel, Back, closing the template panel and detaching each resume the continuation and then
 * null it, so only the first of them delivers a result. toggleToolBar fades the tool bar, and
 * dismissEditor then removes the fragment or opens the panel that was asked for.
 */
package com.bravonex.app.release

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Layout
import android.text.Selection
import android.text.Spannable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.bravonex.app.R
import com.bravonex.app.common.InputConfig
import com.bravonex.app.common.util.DisplayUtils
import com.bravonex.app.databinding.TextToolBindingBase
import com.bravonex.app.watermark.events.EditTextEvent
import com.bravonex.baselib.util.FragmentBooleanArg
import com.bravonex.baselib.util.FragmentIntArg
import com.bravonex.baselib.common.CommonBaseFragment
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.log.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import java.lang.ref.WeakReference
import java.util.ArrayList
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/**
 * Serves as its own click, global-layout and list-item listener, and as a coroutine scope whose
 * context comes from the main-thread scope held in coroutineScope.
 */
class FragmentTextEditNew : CommonBaseFragment(), View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, AdapterView.OnItemClickListener, CoroutineScope {
    private val coroutineScope = MainScope()

    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

    /**
     * The continuation later gets Success from confirmText or Failure from Cancel, the panel-close
     * paths or onDetach; each of these clears the field after resuming it.
     */
    fun setContinuation(continuation: Continuation<EditTextEvent>?) {
        this.continuation = continuation
    }
    /**
     * Delegates for the three properties below. The -1 default for maxWordCount switches the
     * length limit off, because afterTextChanged only truncates when the limit is above zero.
     */
    private val showToolBarState = FragmentBooleanArg(true)
    private val animatingState = FragmentBooleanArg(false)
    private val maxWordCountState = FragmentIntArg(-1)
    /**
     * When true, toggleToolBar(Boolean) runs the animated tool-bar path, the Back key is
     * intercepted, and updateKeyboardState resizes the edit container. When false, only the
     * keyboard is shown or hidden. create sets it from its textEditable argument.
     */
    var showToolBar: Boolean by showToolBarState
    private var animating: Boolean by animatingState
    private var maxWordCount: Int by maxWordCountState

    /**
     * True only when the starting text is one of the three default strings (case ignored) and
     * custom text input is on. clearEditText and restoreText act only in that case, so a
     * placeholder is blanked when the box opens and comes back if the edit ends blank.
     */
    private fun isFeatureEnabledForItem(): Boolean {
        val startText = text
        return if (startText != null && InputConfig.isCustomTextInput() && (TextDefaults.DEFAULT_TEXT_PRIMARY.equals(startText, true) || TextDefaults.DEFAULT_TEXT_SECONDARY.equals(startText, true) || TextDefaults.DEFAULT_TEXT_TERTIARY.equals(startText, true)))
            true
        else
            false
    }

    /**
     * Without an item, onCreateView returns no view and setupViews never runs.
     */
    private var item: TextItem? = null
    private var activity: AppCompatActivity? = null
    private var inputMethodManager: InputMethodManager? = null
    private lateinit var binding: TextToolBindingBase
    /**
     * Starting text chosen in setupViews. It keeps a default placeholder even after clearEditText
     * empties the box, so restoreText can bring that placeholder back.
     */
    private var text: String? = null
    /**
     * When true, confirmText rebuilds the text from the laid-out lines instead of copying it.
     */
    private var textEditable: Boolean = false
    /**
     * Marks the edit as ended. Cancel, Back and confirmText all set it, so a later keyboard-close
     * layout does not commit a second time. onDestroyView reports it with its close event.
     */
    private var cancelled: Boolean = false
    /**
     * Last keyboard state seen by onGlobalLayout; it lets updateKeyboardState fire only on a
     * change.
     */
    private var keyboardVisible: Boolean = false
    private var keyboardHeight: Int = 0
    /**
     * Set when the template or recent button is tapped while the keyboard is up. dismissEditor
     * reads it after the fade-out ends and opens the chosen panel; openRecent picks which one.
     */
    private var pendingTemplateSwitch: Boolean = false
    private var openRecent: Boolean = false
    /**
     * Waiter for the edit result. It is nulled right after any resume so it cannot be resumed
     * twice.
     */
    private var continuation: Continuation<EditTextEvent>? = null
    /**
     * The state the tool bar is fading toward. Together with animating it defines isClosing.
     */
    private var toolBarShown: Boolean = false
    private var callback: TextEditCallback? = null
    private var editorHost: EditorHost? = null
    /**
     * Set in onCreateView. The Back-key listener calls toggleToolBar through it.
     */
    var weakSelf: WeakReference<FragmentTextEditNew>? = null
        private set
    /**
     * Attached only by TextPreDrawListener, so the text placed by setupViews is not checked
     * against the length limit until the next edit.
     */
    val textWatcher = object : TextWatcher {
        private var hasText: Boolean = false

        // Records in hasText whether anything other than characters with code 32 or below remains.
        // The scan moves start forward until it meets such a character, then moves end backward.
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            val value = s.toString()
            val len = value.length
            var start = 0
            var end = len - 1
            var state = false
            // Skips leading and trailing whitespace to tell whether any text remains
            while (start <= end) {
                val c = if (state) value[end] else value[start]
                val isWhitespace = c.code <= 32
                if (!state) {
                    if (!isWhitespace) {
                        state = true
                    } else {
                        start++
                    }
                } else if (isWhitespace) {
                    end--
                } else {
                    break
                }
            }
            // Example: for "  ab " the scan stops with start = 2 and end = 3, giving "ab". For "
            // " start passes end, the substring is empty and hasText is false.
            val result = value.subSequence(start, end + 1).toString()
            hasText = result.isNotEmpty()
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        // Cuts the text to its first maxWordCount characters and puts the cursor at the end.
        // Example: with a limit of 50, pasting 60 characters leaves 50 and the cursor at 50.
        override fun afterTextChanged(editable: Editable) {
            if (maxWordCount > 0 && editable.length > maxWordCount) {
                var text = editable.toString()
                text = text.substring(0, maxWordCount)
                // The watcher is removed around setText so that replacing the text does not call
                // afterTextChanged again from inside itself.
                binding.editText.removeTextChangedListener(this)
                binding.editText.setText(text)
                binding.editText.setSelection(text.length)
                binding.editText.addTextChangedListener(this)
            }
        }
    }
    /**
     * Filled by splitLines in confirmText just before buildText reads it.
     */
    private var lines: List<CharSequence> = ArrayList()
    private var alignment: Layout.Alignment? = Layout.Alignment.ALIGN_NORMAL
    private var startAlignment: Layout.Alignment? = null // the item's alignment when the box opened, back on cancel and Back

    /**
     * The host must be an AppCompatActivity, or the cast throws. The callback and editor host are
     * optional and stay null when the activity does not implement them.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        this.activity = activity as AppCompatActivity
        callback = activity as? TextEditCallback
        editorHost = activity as? EditorHost
    }

    /**
     * The height passed in is the visible window height that onGlobalLayout computes. The edit
     * container is sized to that height while the tool bar mode is on.
     */
    fun updateKeyboardState(isKeyboardVisible: Boolean, keyboardHeight: Int) {
        if (activity != null) {
            if (showToolBar) {
                val params = binding.editContainer.layoutParams
                params.height = keyboardHeight
                binding.editContainer.requestLayout()
            }
            if (isKeyboardVisible) {
                // When the keyboard reappears while the template panel is open, the panel closes
                // and the confirm and cancel buttons and the tool bar come back.
                val templatePanel = activity?.supportFragmentManager?.findFragmentByTag("inner_text_template")
                if (templatePanel is FragmentTextTemplate) {
                    templatePanel.close()
                    showToolBar()
                    toggleToolBar(true)
                    return
                }
                // A keyboard that opens with no panel present needs nothing further.
                return
            }
            // Once the keyboard closes, the edit is committed, so dismissing the keyboard by any
            // route ends the edit, unless Cancel or Back already dropped it.
            if (cancelled) return
            confirmText()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        weakSelf = WeakReference(this)
        // Leaves binding uninitialized; onDestroyView checks for that before using it.
        if (item == null) {
            return null
        }
        binding = DataBindingUtil.inflate<TextToolBindingBase>(inflater, R.layout.photo_wen_tide_txet_tnemgarf, container, false)!!
        setupViews()
        // The listener sits on the window's root view so that a resize caused by the keyboard
        // reaches onGlobalLayout. onDestroyView removes it.
        binding.root.rootView.viewTreeObserver.addOnGlobalLayoutListener(this)
        return binding.root
    }

    private fun setupViews() {
        // A tap on the background outside the tool bar confirms the edit.
        binding.root.setOnClickListener {
            confirmText()
        }
        inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        binding.textTemplate.setOnClickListener(this)
        // The recent and template buttons start hidden.
        binding.textRecent.visibility = View.GONE
        binding.textTemplate.visibility = View.GONE
        val editText = binding.editText
        // The input type is set only for custom text input, choosing one of two values by the
        // cap-sentences setting; otherwise the layout's own input type stays.
        if (InputConfig.isCustomTextInput()) {
            if (InputConfig.isCapSentencesInput()) {
                editText.inputType = 135169
            } else {
                editText.inputType = 131073
            }
        }
        // breakStrategy exists only from API 23 (M) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            editText.breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
        }
        // Handles Back before the input method consumes it. Returning true keeps the key from
        // reaching anything else.
        if (binding.editText is EditTextWithKeyListener) {
            (binding.editText).setKeyImeChangeListener(object : EditTextWithKeyListener.KeyImeChangeListener {
                override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
                    // Acts only on key-down of Back, and only in tool bar mode.
                    if (event != null && event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && showToolBar) {
                        // Becomes true when the template panel is present. It is passed as
                        // keyboardOnly, so the keyboard hides and the fragment is removed at once,
                        // with no fade.
                        var showTemplateDialog = true
                        if (showToolBar) {
                            val templatePanel = activity?.supportFragmentManager?.findFragmentByTag("inner_text_template")
                            showTemplateDialog = templatePanel != null
                        }
                        // Set before the keyboard hides, so the keyboard-close layout does not
                        // confirm the dropped text.
                        cancelled = true
                        restoreAlignment() // Back drops the typed text, as Cancel does
                        weakSelf?.get()?.toggleToolBar(false, true, showTemplateDialog)
                        return true
                    }
                    return false
                }
            })
        }
        // The text comes first from the item, then from the callback's saved copy (stored when a
        // panel was opened), and otherwise is empty. Alignment comes from the same source as the
        // text.
        val item = item
        if (item != null) {
            // Recorded before any alignment button can change the item.
            startAlignment = item.getAlignment()
            if (!TextUtils.isEmpty(item.getTextContent())) {
                text = item.getTextContent()
                alignment = item.getAlignment()
            } else if (!TextUtils.isEmpty(callback?.getText())) {
                text = callback?.getText()
                alignment = callback?.getAlignment()
            } else {
                text = ""
                alignment = item.getAlignment()
            }
            binding.editText.setText(text)
        }
        // Runs after setText, so a default placeholder is shown as an empty box while text still
        // holds it.
        clearEditText()
        // A listener that does nothing makes the tool bar consume its taps, so they do not reach
        // the root, whose click confirms the edit.
        binding.textToolBar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {}
        })
        binding.btnCancel.setOnClickListener(this)
        binding.btnConfirm.setOnClickListener(this)
        // Puts the cursor after the last character.
        Selection.setSelection(editText.text as Spannable, editText.length())
        // Shows the tool bar once the first draw is about to happen; the listener removes itself
        // after that.
        editText.viewTreeObserver.addOnPreDrawListener(TextPreDrawListener(editText, this))
        // The chosen alignment button gets the accent colour and the others white; a null
        // alignment is treated as left.
        if (alignment == Layout.Alignment.ALIGN_CENTER) {
            binding.btnLeftAlign.setTextColor(Color.parseColor("#FFFFFF"))
            binding.btnCenterAlign.setTextColor(Color.parseColor("#00dcec"))
            binding.btnRightAlign.setTextColor(Color.parseColor("#FFFFFF"))
            binding.editText.gravity = Gravity.CENTER
        } else if (alignment == Layout.Alignment.ALIGN_OPPOSITE) {
            binding.btnLeftAlign.setTextColor(Color.parseColor("#FFFFFF"))
            binding.btnCenterAlign.setTextColor(Color.parseColor("#FFFFFF"))
            binding.btnRightAlign.setTextColor(Color.parseColor("#00dcec"))
            binding.editText.gravity = Gravity.RIGHT
        } else if (alignment == null || alignment == Layout.Alignment.ALIGN_NORMAL) {
            binding.btnLeftAlign.setTextColor(Color.parseColor("#00dcec"))
            binding.btnCenterAlign.setTextColor(Color.parseColor("#FFFFFF"))
            binding.btnRightAlign.setTextColor(Color.parseColor("#FFFFFF"))
            binding.editText.gravity = Gravity.LEFT
        }
        binding.btnLeftAlign.setOnClickListener(this)
        binding.btnCenterAlign.setOnClickListener(this)
        binding.btnRightAlign.setOnClickListener(this)
        // Hidden at first, so the first toggleToolBar(true) (toolBarShown is still false) fades it
        // in.
        binding.textToolBar.visibility = View.GONE
    }

    /**
     * Focus is requested first so that the input method targets the edit text.
     */
    fun showKeyboard() {
        binding.editText.requestFocus()
        inputMethodManager?.showSoftInput(binding.editText, 0)
    }

    private fun hideKeyboard() {
        binding.editText.clearFocus()
        inputMethodManager?.hideSoftInputFromWindow(binding.editText.windowToken, 0)
    }

    /**
     * commitAllowingStateLoss lets the dialog be added even after the activity has saved its
     * state.
     */
    private fun showOomDialog() {
        childFragmentManager.beginTransaction().add(AddTextViewOOMDialogFragment(), "oomFragment").commitAllowingStateLoss()
    }

    /**
     * A fragment that detaches before any result was sent still resumes its waiter with Failure.
     */
    override fun onDetach() {
        super.onDetach()
        continuation?.resumeWith(Result.success(EditTextEvent.Failure))
        continuation = null
        if (context is EditorActivity) {
            (context as EditorActivity).getPhotoView()?.invalidate()
            (context as EditorActivity).setTextEditMode(false)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Logger.log("FragmentTextEditNew onDestroyView")
        if (activity?.isChangingConfigurations == true) { // closed by a turn: the typed text stays in the item
            item?.let { it.keepingCenter { it.updateText(binding.editText.text.toString(), (editorHost?.getItemHost()?.width ?: 0) * 4 / 5) } } // about its middle, as confirmText keeps it
        }
        // Posted before item is cleared below, together with whether the edit was ended.
        editorHost?.postEvent(8193, item, cancelled)
        inputMethodManager = null
        item = null
        activity = null
        // Skipped when onCreateView returned early because no item was set.
        if (this::binding.isInitialized) {
            binding.root.rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }

    /**
     * Replaces the text with the chosen adapter entry; an entry that is not a String sets null.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val adapter = parent.adapter
        if (adapter is BaseAdapter) {
            binding.editText.setText(adapter.getItem(position) as? String)
        }
    }

    override fun onClick(v: View) {
        // All clicks are ignored until the editor host exists and reports ready, and while the box
        // fades out.
        val host = editorHost ?: return
        if (!host.isReady() || isClosing()) {
            return
        }
        // Each alignment button updates its colour and gravity at once. The item is changed and
        // the event is posted only when the alignment differs, so tapping the current alignment
        // again posts nothing.
        when (v.id) {
            R.id.btn_center_align -> {
                Logger.log("FragmentTextEditNew onClick btn_center_align")
                binding.btnLeftAlign.setTextColor(Color.parseColor("#FFFFFF"))
                binding.btnCenterAlign.setTextColor(Color.parseColor("#00dcec"))
                binding.btnRightAlign.setTextColor(Color.parseColor("#FFFFFF"))
                binding.editText.gravity = Gravity.CENTER
                // With no item the comparison is null against the target, so the event is still
                // posted even though no alignment is set.
                if ((if (item == null) null else item!!.getAlignment()) != Layout.Alignment.ALIGN_CENTER) {
                    if (item != null) {
                        item!!.setAlignment(Layout.Alignment.ALIGN_CENTER)
                    }
                    editorHost?.postEvent(8194)
                    return
                }
                return
            }
            R.id.btn_left_align -> {
                Logger.log("FragmentTextEditNew onClick btn_left_align")
                binding.btnLeftAlign.setTextColor(Color.parseColor("#00dcec"))
                binding.btnCenterAlign.setTextColor(Color.parseColor("#FFFFFF"))
                binding.btnRightAlign.setTextColor(Color.parseColor("#FFFFFF"))
                binding.editText.gravity = Gravity.LEFT
                if ((if (item == null) null else item!!.getAlignment()) != Layout.Alignment.ALIGN_NORMAL) {
                    if (item != null) {
                        item!!.setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    }
                    editorHost?.postEvent(8194)
                    return
                }
                return
            }
            R.id.btn_right_align -> {
                Logger.log("FragmentTextEditNew onClick btn_right_align")
                binding.btnLeftAlign.setTextColor(Color.parseColor("#FFFFFF"))
                binding.btnCenterAlign.setTextColor(Color.parseColor("#FFFFFF"))
                binding.btnRightAlign.setTextColor(Color.parseColor("#00dcec"))
                binding.editText.gravity = Gravity.RIGHT
                if ((if (item == null) null else item!!.getAlignment()) != Layout.Alignment.ALIGN_OPPOSITE) {
                    if (item != null) {
                        item!!.setAlignment(Layout.Alignment.ALIGN_OPPOSITE)
                    }
                    editorHost?.postEvent(8194)
                    return
                }
                return
            }
            R.id.btn_confirm -> {
                Logger.log("FragmentTextEditNew onClick btn_confirm")
                confirmText()
                return
            }
            // Cancel clears the callback's saved text and alignment, so the next opening does not
            // pick them up, and restores the starting alignment.
            R.id.btn_cancel -> {
                cancelled = true
                Logger.log("FragmentTextEditNew onClick btn_cancel")
                if (callback != null) {
                    callback?.setText("")
                    callback?.setAlignment(null)
                }
                restoreAlignment()
                // In tool bar mode the bar fades out and the fragment is then removed; otherwise
                // the keyboard hides and the fragment is removed at once.
                toggleToolBar(false, true, !showToolBar)
                continuation?.resumeWith(Result.success(EditTextEvent.Failure))
                continuation = null
                return
            }
            R.id.edit_text -> {
                toggleToolBar(true)
                return
            }
            // Saves the current text and alignment in the callback, so setupViews can restore them
            // when the box opens again.
            R.id.text_template -> {
                Logger.log("FragmentTextEditNew onClick text_template")
                if (callback != null) {
                    callback?.setText(binding.editText.text.toString())
                    callback?.setAlignment(if (item == null) null else item!!.getAlignment())
                }
                // While the keyboard is up, opening the panel waits until the fade-out ends;
                // dismissEditor then opens it and hides the buttons.
                if (keyboardVisible) {
                    pendingTemplateSwitch = true
                    openRecent = false
                    toggleToolBar(false)
                    return
                }
                // With no keyboard up, the panel is asked for right away and the confirm and
                // cancel buttons hide.
                notifyTextTemplate()
                hideButtons()
                return
            }
            // Same flow as the template button, except that openRecent makes dismissEditor post
            // the recent event.
            R.id.textRecent -> {
                Logger.log("FragmentTextEditNew onClick text recent")
                if (callback != null) {
                    callback?.setText(binding.editText.text.toString())
                    callback?.setAlignment(if (item == null) null else item!!.getAlignment())
                }
                if (keyboardVisible) {
                    pendingTemplateSwitch = true
                    openRecent = true
                    toggleToolBar(false)
                    return
                }
                notifyRecent()
                hideButtons()
                return
            }
            else -> {
                return
            }
        }
    }

    /**
     * Acts only for a default placeholder; see isFeatureEnabledForItem.
     */
    fun clearEditText() {
        if (isFeatureEnabledForItem()) {
            binding.editText.editableText?.clear()
        }
    }

    /**
     * Puts the starting text back, again only for a default placeholder.
     */
    private fun restoreText() {
        if (isFeatureEnabledForItem()) {
            binding.editText.setText(text)
        }
    }

    /**
     * Moves the item so that its left and top edges land at dx and dy. The left edge is computed
     * as center x minus half the width.
     */
    private fun offsetTextPosition() {
        val dx = DisplayUtils.dpToPx(activity, 5.0f).toInt()
        val dy = DisplayUtils.dpToPx(activity, 5.0f).toInt()
        if (item != null) {
            // Example: center (300, 400), size 200 by 100, dx = dy = 15. The offset is (-185,
            // -335), which leaves the left edge at 15 and the top edge at 15. Only the x center is
            // truncated to an Int first.
            item!!.offset(-(item!!.getCenter()[0].toInt() - (item!!.getWidth() / 2.0f) - dx.toFloat()), -(item!!.getCenter()[1] - (item!!.getHeight() / 2.0f) - dy.toFloat()))
        }
    }

    /**
     * Cuts the laid-out text at each line end, so the pieces joined together give back the whole
     * text. It returns an empty list when the view has no layout yet.
     */
    fun splitLines(textView: TextView): List<CharSequence> {
        val result = ArrayList<CharSequence>()
        val layout = textView.layout
        if (layout != null) {
            val lineCount = layout.lineCount
            val text = layout.text
            var prevOffset = 0
            for (i in 0 until lineCount) {
                val endOffset = layout.getLineEnd(i)
                // Each piece keeps its own trailing newline when it has one. Example: "ab\ncd"
                // laid out unwrapped gives "ab\n" and "cd".
                val line = text.subSequence(prevOffset, endOffset)
                result.add(line)
                prevOffset = endOffset
            }
        }
        return result
    }

    // Joins the laid-out lines, adding a line separator wherever a line was wrapped
    private fun buildText(): StringBuilder {
        val builder = StringBuilder()
        val lineCount = lines.size
        for (i in 0 until lineCount) {
            val line = lines[i]
            if (i != lineCount - 1) {
                // Example with "\n" as the separator: the lines "hello " and "world" become "hello
                // \nworld", while "ab\n" followed by "cd" is joined unchanged. The last line never
                // gets a separator.
                if (!line.toString().endsWith(LINE_SEPARATOR!!)) {
                    builder.append(line.toString())
                    builder.append(LINE_SEPARATOR)
                } else {
                    builder.append(line.toString())
                }
            } else {
                builder.append(line.toString())
            }
        }
        return builder
    }

    // Treats a hidden area taller than 15% of the root view as the soft keyboard
    override fun onGlobalLayout() {
        val visibleBounds = Rect()
        val rootView = binding.root.rootView
        rootView.getWindowVisibleDisplayFrame(visibleBounds)
        val fullHeight = binding.root.rootView.height
        val skippedHeight = fullHeight - (visibleBounds.bottom - visibleBounds.top)
        val visibleHeight = fullHeight - skippedHeight
        // Example: root height 2000 and visible frame height 1200 give a hidden height of 800,
        // which is above 300. The keyboard counts as shown, and updateKeyboardState gets 1200. A
        // later layout with the same 800 does nothing.
        if (skippedHeight > fullHeight * 0.15) {
            if (!keyboardVisible || keyboardHeight != skippedHeight) {
                keyboardVisible = true
                keyboardHeight = skippedHeight
                updateKeyboardState(true, visibleHeight)
            }
        } else if (keyboardVisible) {
            keyboardVisible = false
            keyboardHeight = 0
            updateKeyboardState(false, visibleHeight)
        }
    }

    /**
     * Posts the event used for the template button, with no payload.
     */
    private fun notifyTextTemplate() {
        editorHost?.postEvent(7, null)
    }

    /**
     * Posts the event used for the recent button, with no payload.
     */
    private fun notifyRecent() {
        editorHost?.postEvent(8, null)
    }

    /**
     * Handles Back only while the template panel is open: it closes the panel, restores the
     * buttons and tool bar, and resumes with Failure. Otherwise it returns false, leaving Back to
     * the caller.
     */
    override fun onBackPressed(): Boolean {
        val templatePanel = activity?.supportFragmentManager?.findFragmentByTag("inner_text_template")
        var handled = true
        if (templatePanel is FragmentTextTemplate) {
            templatePanel.close()
            showToolBar()
            toggleToolBar(true)
            continuation?.resumeWith(Result.success(EditTextEvent.Failure))
            continuation = null
        } else {
            handled = false
        }
        return handled
    }

    /** Cancel and Back: the item gets back the alignment it had when the box opened. */
    fun restoreAlignment() {
        // startAlignment stays null when setupViews has not run, and then nothing changes.
        startAlignment?.let { item?.setAlignment(it) }
    }

    /** True while the tool bar fades out, the box still covering the screen until the fade ends. */
    fun isClosing() = animating && !toolBarShown

    /**
     * With keyboardOnly set to !showToolBar, outside tool bar mode only the keyboard moves, and
     * hiding it also runs dismissEditor(false) right away.
     */
    fun toggleToolBar(showOnly: Boolean) {
        toggleToolBar(showOnly, false, !showToolBar)
    }

    /**
     * The keyboardOnly path skips all animation. The animated path ignores any call made while a
     * fade is running or when the bar is already in the requested state.
     */
    private fun toggleToolBar(show: Boolean, removeOnHide: Boolean, keyboardOnly: Boolean) {
        if (keyboardOnly) {
            if (show) {
                showKeyboard()
            } else {
                hideKeyboard()
                dismissEditor(removeOnHide)
            }
            return
        }
        if (!animating) {
            if (toolBarShown != show) {
                toolBarShown = show
                animating = true
                val toolBar = binding.textToolBar
                val animationOffset = getAnimationOffset()
                // Showing clears animating at once, so only a fade-out blocks later calls and
                // makes isClosing true.
                if (show) {
                    toolBar.visibility = View.VISIBLE
                    val fadeIn = AlphaAnimation(0.0f, 1.0f)
                    with(fadeIn) {
                        duration = 150
                        startOffset = animationOffset
                        setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationEnd(animation: Animation) {
                                // The placeholder under the tool bar hides only after the bar has
                                // fully faded in.
                                binding.toolBarPlaceholder?.visibility = View.GONE
                            }

                            override fun onAnimationStart(animation: Animation) {}

                            override fun onAnimationRepeat(animation: Animation) {}
                        })
                    }
                    toolBar.startAnimation(fadeIn)
                    showKeyboard()
                    animating = false
                    return
                }
                // fillAfter keeps the bar transparent after the fade. animating stays true until
                // the end, so clicks and confirmText are ignored during the fade.
                val fadeOut = AlphaAnimation(0.9f, 0.0f)
                with(fadeOut) {
                    duration = 100
                    startOffset = animationOffset
                    fillAfter = true
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationEnd(animation: Animation) {
                            animating = false
                            // Runs after the fade: it removes the fragment, opens a deferred
                            // panel, or closes an open template panel.
                            dismissEditor(removeOnHide)
                        }

                        override fun onAnimationStart(animation: Animation) {}

                        override fun onAnimationRepeat(animation: Animation) {}
                    })
                }
                toolBar.startAnimation(fadeOut)
                // If the keyboard-close layout arrives during the fade, confirmText returns early
                // through isClosing, so a panel switch does not commit the text.
                hideKeyboard()
            }
        }
    }

    /**
     * Delay before a fade starts, shorter on newer API levels: 100 ms from P, 200 from O, 250 from
     * N, 300 from M, and 350 below that.
     */
    private fun getAnimationOffset(): Long {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            100
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            200
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            250
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            300
        } else {
            350
        }
    }

    /**
     * A true argument removes this fragment. A false one opens a deferred panel, or closes an open
     * template panel and resumes the waiter with Failure.
     */
    private fun dismissEditor(shouldReturnResult: Boolean) {
        if (shouldReturnResult) {
            // The fade can end after the activity saved its state (Home during it on API 27 and
            // lower); the box keeps nothing worth saving.
            fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        } else if (pendingTemplateSwitch) {
            // Cleared before use, so a later dismissal does not open the panel again.
            pendingTemplateSwitch = false
            if (openRecent) {
                notifyRecent()
            } else {
                notifyTextTemplate()
            }
            openRecent = false
            hideButtons()
        } else {
            val templatePanel = activity?.supportFragmentManager?.findFragmentByTag("inner_text_template")
            if (templatePanel is FragmentTextTemplate) {
                templatePanel.close()
                showToolBar()
                toggleToolBar(true)
                continuation?.resumeWith(Result.success(EditTextEvent.Failure))
                continuation = null
            }
        }
    }

    private fun hideButtons() {
        binding.btnConfirm.visibility = View.GONE
        binding.btnCancel.visibility = View.GONE
    }

    /**
     * Shows only the confirm and cancel buttons; the tool bar's own visibility is handled by
     * toggleToolBar.
     */
    fun showToolBar() {
        binding.btnConfirm.visibility = View.VISIBLE
        binding.btnCancel.visibility = View.VISIBLE
    }

    private fun confirmText() {
        if (isClosing()) return // a tap during the closing fade, after Cancel or confirm
        // Marks the edit as ended, so the keyboard-close layout that follows does not confirm
        // again.
        cancelled = true
        // The callback's saved copy is cleared, because the text now lives in the item.
        if (callback != null) {
            callback?.setText("")
            callback?.setAlignment(null)
        }
        val text: StringBuilder
        if (textEditable) {
            val editText = binding.editText
            lines = splitLines(editText)
            text = buildText()
        } else {
            // Copies the current text as is, and takes it as empty when there is none.
            text = StringBuilder(binding.editText.text ?: "")
        }
        // Empty or whitespace-only input brings back the starting text, but only for default
        // placeholder items (see isFeatureEnabledForItem). The built text is written first, so
        // the starting text can replace it.
        binding.editText.setText(text)
        if (text.isNotEmpty()) {
            // Example: "  \n " becomes empty once all whitespace is removed, so the placeholder
            // check runs as it does for empty input.
            if (TextUtils.isEmpty(Regex("\\s*").replace(text.toString(), ""))) {
                restoreText()
            }
        } else {
            restoreText()
        }
        if (item != null) {
            val originalCenter = item!!.getCenter()
            try {
                val host = editorHost
                val itemHost = host?.getItemHost()
                // Falls back to the screen width when there is no editor host or item host.
                val width = if (itemHost != null) itemHost.width else DisplayUtils.getScreenWidth(TheApplication.getAppContext())
                // Example: a host width of 1080 gives a maximum text width of 864.
                val maxTextWidth = (width * 0.8).toInt()
                item!!.updateText(binding.editText.text.toString(), maxTextWidth)
                item!!.setTextChanged(true)
                item!!.setEditableText(binding.editText.editableText)
                val newCenter = item!!.getCenter()
                // Passes the centers from before and after updateText, the same way onDestroyView
                // keeps the item about its middle.
                item!!.adjustCenter(PointF(originalCenter[0], originalCenter[1]), PointF(newCenter[0], newCenter[1]))
                item!!.setLayoutFailed(false)
                // Only custom input without cap-sentences moves the item to the corner.
                if (InputConfig.isCustomTextInput() && !InputConfig.isCapSentencesInput()) {
                    offsetTextPosition()
                }
                Logger.log("FragmentTextEditNew confirm text change")
                // Reached only when the update did not run out of memory; after an
                // OutOfMemoryError the box stays open.
                toggleToolBar(false, true, !showToolBar)
            } catch (e: OutOfMemoryError) {
                Logger.log("FragmentTextEditNew showOOMDialogFragment")
                showOomDialog()
                if (item != null) {
                    val recentCenter = item!!.getCenter()
                    item!!.adjustCenter(PointF(originalCenter[0], originalCenter[1]), PointF(recentCenter[0], recentCenter[1]))
                    item!!.setLayoutFailed(true)
                }
            }
        }
        // Runs after the OutOfMemoryError branch as well, so the waiter gets Success in that case
        // too.
        continuation?.resumeWith(Result.success(EditTextEvent.Success))
        continuation = null
    }

    /**
     * Waits until the fragment has an input method manager before first showing the tool bar.
     */
    private class TextPreDrawListener(private val editText: EditTextWithKeyListener, private val fragment: FragmentTextEditNew) : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            // After the first call that finds the manager, the listener shows the tool bar,
            // removes itself and attaches the length-limit watcher.
            if (fragment.inputMethodManager != null) {
                fragment.toggleToolBar(true)
                editText.viewTreeObserver.removeOnPreDrawListener(this)
                editText.addTextChangedListener(fragment.textWatcher)
            }
            // Returning false cancels the draw about to happen, so the box is not drawn while the
            // listener waits.
            return false
        }
    }

    /**
     * Implemented by the host activity to keep text and alignment between openings. Template and
     * recent store into it, confirm and cancel clear it, and setupViews reads from it when the
     * item has no text.
     */
    interface TextEditCallback {
        fun getAlignment(): Layout.Alignment?
        fun getText(): String
        fun setAlignment(alignment: Layout.Alignment?)
        fun setText(text: String?)
    }

    companion object {
        /**
         * Used by buildText; the !! there throws if the property is missing.
         */
        private val LINE_SEPARATOR = System.getProperty("line.separator")

        @JvmStatic
        val TAG = "FragmentTextEditNew"

        @JvmStatic
        fun create(item: TextItem, continuation: Any?, textEditable: Boolean, baseItemType: Mode): FragmentTextEditNew {
            val fragment = FragmentTextEditNew()
            fragment.showToolBar = textEditable
            fragment.item = item
            // Only a Continuation is kept, through an unchecked cast; any other value leaves the
            // field null.
            if (continuation is Continuation<*>) {
                fragment.setContinuation(continuation as Continuation<EditTextEvent>)
            }
            // Items of the Failed, Cancelled or Unknown mode get a 50-character limit; all others
            // keep -1, meaning no limit.
            if (baseItemType == Mode.Failed || baseItemType == Mode.Cancelled || baseItemType == Mode.Unknown) {
                fragment.maxWordCount = 50
            }
            return fragment
        }
    }
}

// The binding's views under the names of their ids.
private val TextToolBindingBase.btnCancel get() = cancelButton
private val TextToolBindingBase.btnConfirm get() = confirmButton
private val TextToolBindingBase.btnLeftAlign get() = leftAlignButton
private val TextToolBindingBase.btnCenterAlign get() = centerAlignButton
private val TextToolBindingBase.btnRightAlign get() = rightAlignButton
private val TextToolBindingBase.editContainer get() = baseContainer
/**
 * Typed as nullable, and the fade-in end handler uses it through ?.
 */
private val TextToolBindingBase.toolBarPlaceholder: View? get() = bottomBar
