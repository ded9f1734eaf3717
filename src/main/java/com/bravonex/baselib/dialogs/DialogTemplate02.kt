/*
 * Shows a dialog fragment with an image, title, body text, a call-to-action button and a close
 * button, configured through the nested Builder. The Builder never hands its settings to the
 * fragment instance: create() and show() store the Builder in the companion's static sharedConfig.
 * The fragment then reads that config in onCreateDialog for the window background and in bindViews
 * for texts, image, button styling and listeners. onDestroy clears sharedConfig, so a Builder must
 * store itself again before the next dialog binds its views.
 */
package com.bravonex.baselib.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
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
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.bravonex.baselib.R
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.view.IconFontTextView
import com.bravonex.baselib.view.TypefacedTextView

/**
 * Also acts as the dialog's own OnShowListener, so the show event is forwarded to whatever
 * listener the config supplied.
 */
class DialogTemplate02 : DialogFragment(), DialogInterface.OnShowListener {
    private var imageView: ImageView? = null
    private var titleView: TextView? = null
    private var contentView: TextView? = null
    private var ctaButton: Button? = null
    private var closeButton: IconFontTextView? = null
    private var title: String? = null
    private var content: String? = null
    private var image: Drawable? = null
    private var ctaListener: DialogInterface.OnClickListener? = null
    private var cancelListener: DialogInterface.OnCancelListener? = null
    private var showListener: DialogInterface.OnShowListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The views must exist before bindViews runs, because every setter below writes to these
        // view fields and silently does nothing while they are null.
        val view: View =
            inflater.inflate(R.layout.photo_20_golaid_nommoc, container)
        bindViews(view)
        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // setStyle must run before super.onCreateDialog, because the base class builds the Dialog
        // with the theme that setStyle stores; calling it afterwards would not affect this dialog.
        setStyle(STYLE_NO_FRAME, R.style.Theme_Dialog)
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val window = dialog.window
        // Falls back to the same colour the Builder uses by default when no config is stored, for
        // example after onDestroy has cleared it.
        window?.setBackgroundDrawable(ColorDrawable(sharedConfig?.getBackgroundColor() ?: Color.parseColor("#CC000000")))

        dialog.setOnShowListener(this)
        dialog.setCanceledOnTouchOutside(true)
        // Set here rather than in onCreate, so it takes effect only once the dialog is being
        // created.
        retainInstance = true
        return dialog
    }

    override fun onPause() {
        super.onPause()
        // The dialog is dismissed on every pause, so it never survives the app going to the
        // background. State loss is allowed so this does not throw if state was already saved.
        dismissAllowingStateLoss()
    }

    private fun bindViews(view: View) {
        imageView = view.findViewById(R.id.imageView)
        if (imageView != null) {
            imageView?.run {
                setImageDrawable(image)
                // CENTER_CROP is only the initial value; setScaleType later replaces it with the
                // config's scale type whenever a config is present.
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
        }
        titleView = view.findViewById<TypefacedTextView>(R.id.title)
        contentView = view.findViewById<TypefacedTextView>(R.id.content)
        contentView?.apply {
            content?.let {
                if (!TextUtils.isEmpty(it)) {
                    text = it
                }
            }
        }
        ctaButton = view.findViewById(R.id.cta_btn)
        ctaButton?.apply {
            // Clearing the state list animator removes the default press animation. This is done
            // only where DialogUtils reports support for it.
            if (DialogUtils.isStateListAnimatorSupported()) stateListAnimator = null
            visibility = View.VISIBLE
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The positive-button listener receives the fragment's Dialog before
                    // dismissal, so the callback still sees a live dialog.
                    ctaListener?.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
                    dismissAllowingStateLoss()
                }
            });
        }

        closeButton = view.findViewById(R.id.close_btn)
        closeButton?.apply {
            visibility = View.VISIBLE
            setOnClickListener(dismissClickListener)
        }

        var layout: View? = view.findViewById(R.id.dialog_02_outer_space)
        (layout as ConstraintLayout?)?.setOnClickListener(dismissClickListener)

        val cardView: View? = view.findViewById(R.id.card_view)
        (cardView as CardView?)?.setOnClickListener(NoOpClickListener)

        // Title priority: the instance title first, then the config's title text, then the
        // config's title resource. Example: text "" and titleRes 0 hide the title, while text ""
        // and a non-zero res call setTitle(res).
        if (!TextUtils.isEmpty(title)) {
            titleView?.run {
                text = title
                visibility = View.VISIBLE
            }
        } else {
            if (!TextUtils.isEmpty(sharedConfig?.getTitleText())) {
                titleView?.run {
                    text = sharedConfig?.getTitleText()
                    visibility = View.VISIBLE
                }
            } else {
                // With no config, null == 0 is false, so the else branch runs, the let does
                // nothing, and the title keeps whatever the layout defines.
                if (sharedConfig?.getTitleRes() == 0) titleView?.visibility = View.GONE
                else sharedConfig?.let { setTitle(it.getTitleRes()) }
            }
        }

        // Same three-step priority as the title. A content resource of 0 hides the content view.
        if (!TextUtils.isEmpty(content)) {
            contentView?.run {
                text = content
                visibility = View.VISIBLE
            }
        } else {
            if (!TextUtils.isEmpty(sharedConfig?.getContentText())) {
                contentView?.run {
                    text = sharedConfig?.getContentText()
                    visibility = View.VISIBLE
                }
            } else {
                if (sharedConfig?.getContentRes() == 0) contentView?.visibility = View.GONE
                else sharedConfig?.let { setContent(it.getContentRes()) }
            }
        }

        // Runs after the title and content steps. The button is styled by setCtaButton first and
        // then by setCtaBackground, so a CTA background resource replaces any gradient drawn just
        // before it.
        sharedConfig?.let {
            setImageResource(it.getImageRes())
            setImageBackgroundResource(it.getBackgroundRes())
            setScaleType(it.getScaleType())
            setCtaButton(
                it.getCtaText(),
                it.getGradientStart(),
                it.getGradientEnd(),
                it.getCtaListener()
            )
            setCtaBackground(it.getCtaBackgroundRes())
            setOnCancelListener(it.getOnCancelListener())
            setOnShowListener(it.getOnShowListener())
        }
    }

    /**
     * Used by the close button and the outer area. It dismisses first and then reports a cancel,
     * so those taps reach the cancel listener even though they bypass the Dialog's own cancel
     * path.
     */
    private val dismissClickListener: View.OnClickListener = View.OnClickListener {
        dismissAllowingStateLoss()
        cancelListener?.onCancel(dialog)
    }

    // Swallows clicks on the card so they are not handled by the outer area
    private object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View) {}
    }

    /**
     * A resource id of 0 hides the title; any other id shows it with that text. Nothing happens
     * before the views are bound.
     */
    fun setTitle(@StringRes resId: Int) {
        titleView?.apply {
            if (resId == 0) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                setText(resId)
            }
        }
    }

    fun setContent(@StringRes resId: Int) {
        contentView?.apply {
            if (resId == 0) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                setText(resId)
            }
        }
    }

    /**
     * An id of 0 hides the image view entirely instead of clearing its drawable.
     */
    fun setImageResource(@DrawableRes resId: Int) {
        imageView?.apply {
            if (resId == 0) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                imageView?.setImageResource(resId)
            }
        }
    }

    fun setImageBackgroundResource(@DrawableRes resId: Int) {
        // An id of 0 leaves the current background untouched rather than removing it.
        if (resId != 0) imageView?.setBackgroundResource(resId)
    }

    fun setScaleType(scaleType: ImageView.ScaleType) {
        imageView?.scaleType = scaleType
    }

    /**
     * A ctaText of 0 hides the button, but the listener is still stored. The gradient is applied
     * only when both colours are non-null, drawn left to right from start to end.
     */
    fun setCtaButton(@StringRes ctaText: Int, gradientStart: Int?, gradientEnd: Int?, ctaClick: DialogInterface.OnClickListener?) {
        ctaButton?.apply {
            if (ctaText == 0) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                setText(ctaText)
                if ((gradientStart != null) && (gradientEnd != null)) {
                    setBackgroundDrawable(
                        GradientDrawable(
                            GradientDrawable.Orientation.LEFT_RIGHT,
                            intArrayOf(gradientStart, gradientEnd)
                        )
                    )
                }
            }
            // Stored outside the visibility branch, so a hidden button still carries the listener
            // over to the fragment.
            this@DialogTemplate02.ctaListener = ctaClick
        }
    }

    /**
     * A null id leaves the button background unchanged. Otherwise the drawable is loaded from this
     * fragment's resources, which requires the fragment to be attached.
     */
    fun setCtaBackground(@DrawableRes id: Int?) {
        id?.let { resId ->
            ctaButton?.let { ViewCompat.setBackground(it, ResourcesCompat.getDrawable(this@DialogTemplate02.resources, resId, null)) }
        }
    }

    fun setOnCancelListener(cancelListener: DialogInterface.OnCancelListener?) {
        // The close button is made visible even when the listener passed in is null.
        closeButton?.visibility = View.VISIBLE
        this.cancelListener = cancelListener
    }

    fun setOnShowListener(showListener: DialogInterface.OnShowListener?) {
        this.showListener = showListener
    }

    override fun onShow(dialog: DialogInterface) {
        this.showListener?.onShow(dialog)
    }

    /**
     * Covers cancellation through the Dialog itself, such as back or a touch outside (enabled in
     * onCreateDialog). Taps handled by dismissClickListener report their cancel separately.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        this.cancelListener?.onCancel(dialog)
    }

    override fun onDestroy() {
        super.onDestroy()
        this.ctaButton?.let { it.setOnClickListener(null) }
        ctaListener = null
        // Clears the config shared by all instances, not just this one. A Builder.show after this
        // point stores it again.
        sharedConfig = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    class Builder {
        /**
         * Matches the fallback used in onCreateDialog when no config is stored.
         */
        private var backgroundColor: Int = Color.parseColor("#CC000000")
        private var titleRes: Int = 0
        private var titleText: String = ""
        private var contentRes: Int = 0
        private var contentText: String = ""
        private var imageRes: Int = 0
        private var backgroundRes: Int = 0
        private var scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP
        private var ctaText: Int = 0
        private var ctaListener: DialogInterface.OnClickListener? = null
        private var cancelListener: DialogInterface.OnCancelListener? = null
        private var showListener: DialogInterface.OnShowListener? = null
        /**
         * Caches the instance built by show(), so repeated show() calls on one Builder reuse the
         * same fragment.
         */
        private var dialog: DialogTemplate02? = null
        private var gradientStart: Int? = null
        private var gradientEnd: Int? = null
        private var ctaBackgroundRes: Int? = null

        // Getter
        fun getBackgroundColor(): Int = backgroundColor
        fun getTitleRes(): Int = titleRes
        fun getTitleText(): String = titleText
        fun getContentRes(): Int = contentRes
        fun getContentText(): String = contentText
        fun getImageRes(): Int = imageRes
        fun getBackgroundRes(): Int = backgroundRes
        fun getScaleType(): ImageView.ScaleType = scaleType
        fun getCtaText(): Int = ctaText
        fun getCtaListener(): DialogInterface.OnClickListener? = ctaListener
        fun getOnCancelListener(): DialogInterface.OnCancelListener? = cancelListener
        fun getOnShowListener(): DialogInterface.OnShowListener? = showListener
        fun getGradientStart(): Int? = gradientStart
        fun getGradientEnd(): Int? = gradientEnd
        fun getCtaBackgroundRes(): Int? = ctaBackgroundRes

        fun setTitleRes(@StringRes titleRes: Int): Builder {
            this.titleRes = titleRes
            return this
        }

        fun setContentRes(@StringRes contentRes: Int): Builder {
            this.contentRes = contentRes
            return this
        }

        fun setImageRes(@DrawableRes imageRes: Int): Builder {
            this.imageRes = imageRes
            return this
        }

        fun setCtaButton(@StringRes ctaText: Int, ctaListener: DialogInterface.OnClickListener?): Builder {
            this.ctaText = ctaText
            this.ctaListener = ctaListener
            return this
        }

        fun setCtaBackgroundRes(@DrawableRes id: Int): Builder {
            this.ctaBackgroundRes = id
            return this
        }

        fun setOnCancelListener(cancelListener: DialogInterface.OnCancelListener?): Builder {
            this.cancelListener = cancelListener
            return this
        }

        fun setOnShowListener(showListener: DialogInterface.OnShowListener?): Builder {
            this.showListener = showListener
            return this
        }

        fun show(manager: FragmentManager, tag: String): DialogTemplate02 {
            dialog = dialog ?: create()
            // Re-stored on every show, because another Builder's create() or a dialog's onDestroy
            // may have replaced or cleared the shared config since this instance was created.
            sharedConfig = this
            return dialog!!.apply {
                DialogUtils.showDialog(manager, this, tag)
            }
        }

        /**
         * Creating the dialog also installs this Builder as the shared config, so the instance
         * binds these settings even if it is shown directly instead of through show().
         */
        fun create(): DialogTemplate02 = createDialog(this)
    }

    companion object {
        // Configuration read by the next dialog when its views are bound
        private var sharedConfig: Builder? = null

        /**
         * The config is stored before the fragment is constructed. The fragment reads it only
         * later, during onCreateDialog and onCreateView, so the last Builder stored at that moment
         * wins.
         */
        private fun createDialog(builder: Builder): DialogTemplate02 {
            sharedConfig = builder
            return DialogTemplate02()
        }
    }
}
