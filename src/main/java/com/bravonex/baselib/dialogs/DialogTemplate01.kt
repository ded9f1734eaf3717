/*
 * Shows a card dialog with an image, title, body text, an action button and a close button,
 * configured from a DialogParams held in the companion. onCreateDialog sets the window background
 * from params; onCreateView then inflates the layout, and bindViews finds each view, wires clicks
 * and applies params through the setters, so params must be assigned before the fragment is shown.
 * The action button reports BUTTON_POSITIVE and dismisses, while the close button, the outer area
 * and a system cancel all reach the cancel listener.
 */
package com.bravonex.baselib.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import com.bravonex.baselib.R
import com.bravonex.baselib.view.IconFontTextView
import java.util.HashMap

class DialogTemplate01 : DialogFragment() {

    companion object {
        /**
         * One static instance shared by every DialogTemplate01, so each show reads whatever was
         * set last; onCreateDialog and bindViews both dereference it with !!.
         */
        var params: DialogParams? = null
    }

    private var imageView: ImageView? = null
    private var titleView: TextView? = null
    private var contentView: TextView? = null
    private var ctaButton: Button? = null
    private var closeButton: IconFontTextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.photo_10_golaid_nommoc, container)
        bindViews(view)
        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The style is set before super.onCreateDialog so the dialog is built with this theme, and
        // the title feature is dropped before any content is set.
        setStyle(STYLE_NO_FRAME, R.style.Theme_Dialog)
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(params!!.backgroundColor))
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }
    private var imageDrawable: Drawable? = null
    private var titleText: String? = null
    private var contentText: String? = null
    private var positiveListener: DialogInterface.OnClickListener? = null
    private var cancelListener: DialogInterface.OnCancelListener? = null
    private var cachedViews: HashMap<Int, View>? = null

    private fun bindViews(view: View) {

        imageView = view.findViewById(R.id.imageView)
        imageView?.setImageDrawable(imageDrawable)
        imageView?.scaleType = ImageView.ScaleType.CENTER_CROP

        titleView = view.findViewById(R.id.title)
        // titleText and contentText are applied only when non-empty, and the setTitle and
        // setContent calls at the end of bindViews then apply the params resources over them.
        if (!TextUtils.isEmpty(titleText)) {
            titleView!!.text = titleText
        }

        contentView = view.findViewById(R.id.content)
        if (!TextUtils.isEmpty(contentText)) {
            contentView!!.text = contentText
        }

        ctaButton = view.findViewById(R.id.cta_btn)
        ctaButton!!.visibility = View.VISIBLE

        ctaButton!!.setOnClickListener {
            positiveListener?.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE)
            dismiss()
        }

        closeButton = view.findViewById(R.id.close_btn)
        closeButton!!.visibility = View.VISIBLE
        closeButton!!.setOnClickListener(dismissClickListener)

        // Taps on the area around the card dismiss and report a cancel, while the card swallows
        // its own taps through NoOpClickListener so they never reach that handler.
        view.findViewById<ViewGroup>(R.id.dialog_01_outer_space)?.setOnClickListener(dismissClickListener)
        view.findViewById<CardView>(R.id.card_view)?.setOnClickListener(NoOpClickListener)

        // Params are applied last, so they override the visibility and text set above.
        setTitle(params!!.titleRes)
        setContent(params!!.contentRes)
        setImage(params!!.imageRes)
        setCta(params!!.ctaTextRes, params!!.gradientStartColor, params!!.gradientEndColor, params!!.ctaListener)
        setCancelListener(params!!.cancelListener)
    }

    fun setTitle(@StringRes titleRes: Int) {
        // Calls made before bindViews do nothing because titleView is still null. Any negative id
        // hides the view (titleRes = -1 gives GONE); zero or above shows it and loads that string.
        if (null != titleView) {
            if (titleRes < 0) {
                titleView!!.visibility = View.GONE
            } else {
                titleView!!.visibility = View.VISIBLE
                titleView!!.setText(titleRes)
            }
        }
    }

    fun setContent(@StringRes contentRes: Int) {
        if (null != contentView) {
            if (contentRes < 0) {
                contentView!!.visibility = View.GONE
            } else {
                contentView!!.visibility = View.VISIBLE
                contentView!!.setText(contentRes)
            }
        }
    }

    fun setImage(@DrawableRes imageRes: Int) {
        if (null != imageView) {
            if (imageRes < 0) {
                imageView!!.visibility = View.GONE
            } else {
                imageView!!.visibility = View.VISIBLE
                imageView!!.setImageResource(imageRes)
            }
        }
    }

    fun setCta(@StringRes ctaTextRes: Int, gradientColorStart: Int?, gradientColorEnd: Int?, listener: DialogInterface.OnClickListener?) {
        if (null != ctaButton) {
            if (ctaTextRes < 0) {
                ctaButton!!.visibility = View.GONE
            } else {
                ctaButton!!.visibility = View.VISIBLE
                ctaButton!!.setText(ctaTextRes)
                // The gradient replaces the button background only when both colors are given; if
                // either is null, the layout's background stays.
                if (null != gradientColorStart && null != gradientColorEnd) {
                    ctaButton!!.setBackgroundDrawable(GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(gradientColorStart, gradientColorEnd)))
                }
            }
            // The listener is stored even when the button is hidden, as long as the button view
            // exists.
            positiveListener = listener
        }
    }

    fun setCancelListener(cancelListener: DialogInterface.OnCancelListener?) {
        // Unlike the other setters, this reads closeButton with !!, so it must run after bindViews
        // has found that view.
        closeButton!!.visibility = View.VISIBLE
        this.cancelListener = cancelListener
    }

    override fun onCancel(dialogInterface: DialogInterface) {
        // Reached by back presses and outside touches; dismiss() from the buttons does not call
        // onCancel.
        super.onCancel(dialogInterface)
        cancelListener?.onCancel(dialogInterface)
    }

    // Dismisses the dialog and reports the cancel to the listener
    private val dismissClickListener = View.OnClickListener {
        dismiss()
        cancelListener?.onCancel(dialog)
    }
    fun clearCachedViews() {
        cachedViews?.clear()
    }
    override fun onDestroyView() {
        super.onDestroyView()
        clearCachedViews()
    }

    /**
     * A plain holder that is read in bindViews. The resource fields default to 0, which the
     * setters treat as shown, so a part is hidden only when its field is set to a negative value.
     */
    class DialogParams
    {
        var backgroundColor: Int = 0
        var titleRes: Int = 0
        var contentRes: Int = 0
        var imageRes: Int = 0
        var ctaTextRes: Int = 0
        var ctaListener: DialogInterface.OnClickListener? = null
        var cancelListener: DialogInterface.OnCancelListener? = null
        var gradientStartColor: Int? = null
        var gradientEndColor: Int? = null

    }

    private object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            // Consumes clicks on the card view so they don't dismiss the dialog
        }
    }
}
