/*
 * Shows a dialog with a title, a description and an icon loaded from a resource or from a URL
 * through Glide, plus an optional negative button, close button and checkbox row. Callers fill it
 * through chained setters that only store values in fields. onCreateView inflates the layout and
 * bindViews copies those fields into the views, so values set after the view is built are not
 * shown. Button taps only call the stored listeners and never dismiss, while the close button
 * cancels and dismisses. A function object loads the remote icon and hides the default icon once
 * the image arrives.
 */
package com.bravonex.baselib.dialogs

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.target.ViewTarget
import com.bravonex.baselib.R
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.util.alsoIfNotNull
import android.graphics.drawable.Drawable

class DialogTemplate13 : DialogFragment(), DialogInterface.OnShowListener {

    private var title: String = ""
    private var description: String = ""
    private var iconRes: Int = 0
    private var iconUrl: String = ""
    private var iconBackgroundRes: Int = 0
    private var titleGravity = Gravity.CENTER
    private var descriptionGravity = Gravity.CENTER
    private var scaleType = ImageView.ScaleType.CENTER_CROP
    private var positiveText: String = ""
    private var positiveListener: DialogInterface.OnClickListener? = null
    private var negativeText: String = ""
    private var negativeListener: DialogInterface.OnClickListener? = null
    private var showCrossButton: Boolean = true
    private var showCheckBox: Boolean = false
    private var showDefaultIcon: Boolean = false
    private var checkBoxText: String = ""
    private var checkBox: CheckBox? = null

    private var cancelListener: DialogInterface.OnCancelListener? = null
    private var viewCache: HashMap<Int, View>? = null
    private var showListener: DialogInterface.OnShowListener? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with no parent and not attached here; DialogFragment places the returned view
        // into its dialog.
        val rootView = inflater.inflate(R.layout.photo_31_golaid_nommoc, null)
        bindViews(rootView)
        return rootView
    }

    private fun bindViews(rootView: View) {
        // dialog!! requires this fragment to be shown as a dialog, where onCreateDialog has
        // already run before onCreateView. The window is made transparent so only the layout's own
        // background shows, and this fragment is registered as the show listener.
        dialog!!.run {
            if (window != null) {
                window!!.setBackgroundDrawableResource(android.R.color.transparent)
                setOnShowListener(this@DialogTemplate13)
            }
        }

        val titleText = rootView.findViewById<TextView>(R.id.title)
        val descriptionText = rootView.findViewById<TextView>(R.id.description)
        val iconView = rootView.findViewById<ImageView>(R.id.image)
        val positiveButton = rootView.findViewById<TextView>(R.id.btn_positive)
        val negativeButton = rootView.findViewById<TextView>(R.id.btn_negative)
        val defaultIcon = rootView.findViewById<View>(R.id.default_iconfont)
        val cancelButton = rootView.findViewById<View>(R.id.cancel)

        val bottomBox = rootView.findViewById<View>(R.id.checkbox_container)
        checkBox = rootView.findViewById(R.id.checkbox)


        // The close button runs the cancel path by hand and then dismisses, so the cancel listener
        // fires even though the system did not cancel.
        cancelButton.setOnClickListener {
            onCancel(dialog!!)
            dismissAllowingStateLoss()
        }

        // Swallows clicks that land on the root view.
        rootView.setOnClickListener(ConsumeClickListener)

        titleText.text = title
        titleText.gravity = titleGravity

        descriptionText.text = description
        descriptionText.gravity = descriptionGravity

        // The resource is set first; loadIcon then either sets it again or starts a URL load that
        // uses it as the Glide placeholder.
        iconView.setImageResource(iconRes)
        loadIcon(iconView, defaultIcon, iconUrl, iconRes)
        iconView.setBackgroundResource(iconBackgroundRes)
        iconView.scaleType = scaleType

        positiveButton.run {
            text = positiveText
            // Tapping only calls the listener; closing the dialog is left to it.
            setOnClickListener {
                positiveListener?.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
            }
        }

        // An empty negative text hides the button entirely; any other text shows it with its label
        // and listener.
        if (negativeText.isEmpty()) {
            negativeButton.visibility = View.GONE
        } else {
            negativeButton.visibility = View.VISIBLE
            negativeButton.run {
                text = negativeText
                setOnClickListener {
                    negativeListener?.onClick(dialog, DialogInterface.BUTTON_NEGATIVE)
                }
            }
        }

        cancelButton.visibility = if (showCrossButton) View.VISIBLE else View.GONE

        defaultIcon.visibility = if (showDefaultIcon) View.VISIBLE else View.GONE

        if (dialog != null) {
            // Taps outside the content never cancel this dialog.
            dialog?.setCanceledOnTouchOutside(false)
        }

//        这里处理 checkbox
        if (showCheckBox) {
            bottomBox.visibility = View.VISIBLE
            val checkText = bottomBox.findViewById<TextView>(R.id.checkbox_text)
            checkText.text = checkBoxText
        } else {
            bottomBox.visibility = View.GONE
        }


    }

    /**
     * An empty URL uses the resource directly. Otherwise the load runs through IconLoadAction with
     * the host activity, and the safe call skips it when the fragment has no activity.
     */
    private fun loadIcon(iconView: ImageView, defaultIcon: View, iconUrl: String, iconRes: Int) {
        if (TextUtils.isEmpty(iconUrl)) {
            iconView.setImageResource(iconRes)
            iconView.visibility = View.VISIBLE
        } else {
            iconView.visibility = View.VISIBLE
            activity?.alsoIfNotNull(IconLoadAction(iconUrl, iconRes, defaultIcon, iconView))
        }
    }

    fun setTitle(title: String): DialogTemplate13 {
        this.title = title
        return this
    }

    fun setDescription(description: String): DialogTemplate13 {
        this.description = description
        return this
    }

    // 为确认、取消按钮添加文字描述以及监听。注意：取消按钮的文字为空时，会隐藏该按钮
    fun setPositiveButton(buttonText: String, positiveListener: DialogInterface.OnClickListener): DialogTemplate13 {
        positiveText = buttonText
        this.positiveListener = positiveListener
        return this
    }

    fun setNegativeButton(buttonText: String, negativeListener: DialogInterface.OnClickListener): DialogTemplate13 {
        negativeText = buttonText
        this.negativeListener = negativeListener
        return this
    }

    fun setOnCancelListener(listener: DialogInterface.OnCancelListener): DialogTemplate13 {
        cancelListener = listener
        return this
    }

    fun setOnShowListener(listener: DialogInterface.OnShowListener): DialogTemplate13 {
        showListener = listener
        return this
    }

    /**
     * Forwards the show event, registered in bindViews, to the caller's listener.
     */
    override fun onShow(dialog: DialogInterface?) {
        showListener?.onShow(dialog)
    }

    /**
     * Does not call super.onCancel; it only forwards to the optional cancel listener.
     */
    @SuppressLint("RestrictedApi")
    override fun onCancel(dialog: DialogInterface) {
        cancelListener?.onCancel(dialog)
    }

    /**
     * Returns this fragment so a chain of setters can end with show.
     */
    fun show(manager: FragmentManager?, tag: String?): DialogTemplate13 {
        DialogUtils.showDialog(manager, this, tag)
        return this
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }


    private object ConsumeClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            // do nothing, just consume click in background
        }
    }

    /**
     * A function from an activity to the Glide target, so the request is built only once an
     * activity is supplied. Here placeholder is the default icon view, separate from the Glide
     * placeholder drawable resId.
     */
    private class IconLoadAction(private val url: String, private val resId: Int, private val placeholder: View, private val target: ImageView)
        : (FragmentActivity) -> ViewTarget<ImageView, Drawable> {

        override fun invoke(activity: FragmentActivity): ViewTarget<ImageView, Drawable> {
            return Glide.with(activity).load(url).centerCrop().placeholder(resId).listener(object : RequestListener<Drawable> {
                // Hides the default icon when the image arrives. Returning false lets Glide still
                // put the drawable into the ImageView.
                override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                    if (placeholder.visibility == View.VISIBLE) {
                        placeholder.visibility = View.GONE
                    }
                    return false
                }

                // Returning true tells Glide the failure is handled, so the target's own failure
                // handling is skipped and the placeholder drawable and default icon stay as they
                // are.
                override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                    return true
                }
            }).into(target)
        }
    }
}
