/*
 * Shows a confirmation dialog with a title, body text, a tick toggle and two buttons, configured
 * through the nested TemplateBuilder. TemplateBuilder.build hands the builder to the companion,
 * which stores it in one static field and returns a fresh fragment. That fragment reads the field
 * when its window and views are created, so the most recently built builder configures every
 * instance created after it. onCreateDialog sets up the window, then onCreateView inflates the
 * layout and bindViews fills it and wires the buttons, which report to their listeners and then
 * dismiss. The fragment also dismisses itself whenever it pauses.
 */
package com.bravonex.baselib.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.bravonex.baselib.R
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.view.IconFontTextView
import com.bravonex.baselib.view.TypefacedButton
import com.bravonex.baselib.view.TypefacedTextView

class DialogTemplate05 : DialogFragment(), DialogInterface.OnShowListener {

    private var titleView: TextView? = null
    private var contentView: TextView? = null
    private var positiveButton: TextView? = null
    private var negativeButton: TextView? = null
    /**
     * Title held on the instance itself; bindViews prefers it over any text from the builder.
     */
    private var title: String? = null

    private var content: String? = null

    private var positiveListener: DialogInterface.OnClickListener? = null
    private var negativeListener: DialogInterface.OnClickListener? = null
    private var cancelListener: DialogInterface.OnCancelListener? = null
    private var showListener: DialogInterface.OnShowListener? = null
    /**
     * Tick state flipped by the checkbox click handler; it is held only in this field.
     */
    private var checked: Boolean = false
    private var viewCache: HashMap<Int, View>? = null

    fun setChecked(checked: Boolean) {
        this.checked = checked
    }

    fun isChecked(): Boolean {
        return checked
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.photo_50_golaid_nommoc, container)
        bindViews(rootView)
        return rootView

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Sets STYLE_NO_FRAME with the library dialog theme before super.onCreateDialog, so the
        // dialog that super builds uses that theme.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_Dialog)
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The window background comes from the shared builder. If no builder has been built yet,
        // it falls back to about 80% opaque black (alpha 0xCC).
        dialog?.window?.setBackgroundDrawable(ColorDrawable(builder?.backgroundColor
                ?: Color.parseColor("#CC000000")))
        dialog.setOnShowListener(this)
        dialog.setCanceledOnTouchOutside(true)
        // Keeps this fragment instance across configuration changes, so its fields and listeners
        // survive activity recreation.
        retainInstance = true
        return dialog
    }

    override fun onPause() {
        super.onPause()
        // Any pause, such as the app going to the background, closes the dialog. The state-loss
        // variant avoids an exception when state has already been saved.
        dismissAllowingStateLoss()
    }

    private fun bindViews(view: View) {
        titleView = view.findViewById<TypefacedTextView>(R.id.title)
        // The title source is chosen in order: the instance title, then the builder's title
        // string, then the builder's title resource if it is non-zero and resolves to a non-empty
        // string. Example: with no instance title, a builder title of "" and titleRes pointing at
        // a string, the third branch runs and getString supplies the text.
        titleView?.run {
            if (!TextUtils.isEmpty(title)) {
                text = title
            } else if (!TextUtils.isEmpty(builder?.title)) {
                text = builder?.title
            } else if (builder != null && builder?.titleRes != 0) {
                if (!TextUtils.isEmpty(getString(builder?.titleRes ?: 0))){
                    text = getString(builder?.titleRes ?: 0)
                }
            }
            if(text?.isNotEmpty() == true){
                visibility = View.VISIBLE
            }else{
                visibility = View.VISIBLE
            }
        }

        contentView = view.findViewById<TypefacedTextView>(R.id.content)
        contentView?.run {
            if (!TextUtils.isEmpty(content)) {
                text = title
            } else if (!TextUtils.isEmpty(builder?.content)) {
                text = builder?.title
            } else if (builder != null && builder?.contentRes != 0) {
                if (!TextUtils.isEmpty(getString(builder?.contentRes ?: 0))){
                    text = getString(builder?.titleRes ?: 0)
                }
            }
            if(text?.isNotEmpty() == true){
                visibility = View.VISIBLE
            }else{
                visibility = View.VISIBLE
            }
        }

        // Each tap flips checked and swaps the icon-font glyph between two string resources, one
        // used while checked and the other while unchecked.
        val checkBox = view.findViewById<IconFontTextView>(R.id.checkbox)
        checkBox?.apply {
            visibility = View.VISIBLE
            setOnClickListener {
                this@DialogTemplate05.setChecked(!this@DialogTemplate05.isChecked())
                if(this@DialogTemplate05.isChecked()){
                    view.findViewById<IconFontTextView>(R.id.checkbox).setText(R.string.photo_dekcehc_xobkcehc_tnofnoci)
                }else{
                    view.findViewById<IconFontTextView>(R.id.checkbox).setText(R.string.photo_dekcehcnu_xobkcehc_tnofnoci)
                }
            }
        }

        positiveButton = view.findViewById<TypefacedButton>(R.id.btn_positive)
        positiveButton?.run {
            // Calls the listener with the dialog and BUTTON_POSITIVE before dismissing, so the
            // listener can still read isChecked and reach the open dialog.
            setOnClickListener {
                positiveListener?.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
                dismissAllowingStateLoss()
            }
        }

        negativeButton = view.findViewById<TypefacedButton>(R.id.btn_negative)
        negativeButton?.run {
            visibility = View.VISIBLE
            setOnClickListener {
                negativeListener?.onClick(dialog, DialogInterface.BUTTON_NEGATIVE)
                dismissAllowingStateLoss()
            }
        }

        // A do-nothing click handler makes the card consume taps, so they do not reach the views
        // behind it.
        view.findViewById<CardView>(R.id.card_view)?.apply {
            setOnClickListener(NoOpClickListener)
        }

        //初始化builder的信息
        builder?.run {
            // Inside run, positiveRes, positiveListener and showListener resolve to the builder's
            // properties. This step must follow the findViewById calls above, because
            // setPositiveButton and setNegativeButton do nothing while their button view is null.
            this@DialogTemplate05.setPositiveButton(positiveRes, positiveListener)
            this@DialogTemplate05.setNegativeButton(negativeRes, negativeListener)
            setOnShowListener(showListener)
        }
    }

    /**
     * A single stateless listener whose only job is to swallow clicks on the card.
     */
    private object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View?) {

        }
    }

    /**
     * Applies button text and a listener to the bound view: resId 0 hides the button, and any
     * other value shows it with that string. If called before onCreateView has found the button,
     * the safe call skips everything, including storing the listener.
     */
    fun setPositiveButton(resId: Int, listener: DialogInterface.OnClickListener?) {
        positiveButton?.run {
            if (resId == 0) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                setText(resId)
            }
            this@DialogTemplate05.positiveListener = listener
        }
    }

    /**
     * Follows the same rules as setPositiveButton, for the negative button.
     */
    fun setNegativeButton(resId: Int, listener: DialogInterface.OnClickListener?) {
        negativeButton?.run {
            if (resId == 0) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                setText(resId)
            }
            this@DialogTemplate05.negativeListener = listener
        }
    }

    fun setOnShowListener(listener: DialogInterface.OnShowListener?) {
        showListener = listener
    }

    /**
     * Registered as the dialog's show listener in onCreateDialog; forwards to whichever listener
     * bindViews or a caller installed.
     */
    override fun onShow(dialog: DialogInterface) {
        showListener?.onShow(dialog)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // super.onCancel runs first, then the optional cancel listener is told.
        cancelListener?.onCancel(dialog)
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Holds one builder for the whole process, shared by all instances. createDialog writes it,
     * and onCreateDialog and bindViews read it.
     */
    companion object TemplateFactory {
        private var builder: TemplateBuilder? = null

        private fun createDialog(builder: TemplateBuilder): DialogTemplate05 {
            TemplateFactory.builder = builder
            return DialogTemplate05()
        }
    }

    /**
     * Collects text resources, button listeners and a background colour. Properties are read-only
     * from outside, and the fluent setters return the builder for chaining.
     */
    class TemplateBuilder {

        /**
         * ARGB colour with alpha 0xCC, roughly 80% opaque black.
         */
        var backgroundColor: Int = Color.parseColor("#CC000000")
            private set

        @StringRes
        var titleRes: Int = 0
            private set
        var title: String = ""
            private set

        @StringRes
        var contentRes: Int = 0
            private set
        var content: String = ""
            private set

        @StringRes
        var positiveRes: Int = 0
            private set

        @StringRes
        var negativeRes: Int = 0
            private set
        var positiveListener: DialogInterface.OnClickListener? = null
            private set
        var negativeListener: DialogInterface.OnClickListener? = null
            private set
        var showListener: DialogInterface.OnShowListener? = null
            private set

        /**
         * Fragment created by the first show call and reused by later ones.
         */
        private var dialog: DialogTemplate05? = null


        fun setPositiveButton(@StringRes resId: Int, listener: DialogInterface.OnClickListener?)
                : TemplateBuilder {
            positiveRes = resId
            positiveListener = listener
            return this
        }


        fun setNegativeButton(@StringRes resId: Int, listener: DialogInterface.OnClickListener?)
                : TemplateBuilder {
            negativeRes = resId
            negativeListener = listener
            return this
        }

        fun setTitleRes(@StringRes resId: Int)
                : TemplateBuilder {
            titleRes = resId
            return this
        }


        /**
         * Each call replaces the shared builder in the companion and returns a new, unshown
         * fragment.
         */
        fun build(): DialogTemplate05 {
            return createDialog(this)
        }

        fun show(manager: FragmentManager, tag: String): DialogTemplate05 {
            // The first call builds; later calls show the same fragment again rather than creating
            // another.
            dialog = dialog ?: build()
            DialogUtils.showDialog(manager, dialog, tag)
            return dialog as DialogTemplate05
        }


    }
}
