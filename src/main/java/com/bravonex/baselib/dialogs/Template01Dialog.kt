/*
 * Shows a full-screen dialog filled from five nullable properties (header image resource or URL,
 * title, content and CTA text) and reports its two buttons to an ActionListener. onViewCreated
 * reads each property once, so they must be set before the view is created. A missing title or
 * content hides its TextView, and a missing CTA text keeps the layout's own label.
 */
package com.bravonex.baselib.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bravonex.baselib.FragmentArgumentOrNullDelegate
import com.bravonex.baselib.R
import com.bravonex.baselib.view.IconFontTextView

class Template01Dialog : AbsFullScreenDialog() {

    companion object {
        private const val TAG = "Template01Dialog"
    }

    interface ActionListener {
        fun onCloseClick()
        fun onCtaClick()
    }

    var headerImageRes by FragmentArgumentOrNullDelegate<Int>()
    var headerImageUrl by FragmentArgumentOrNullDelegate<String>()
    var titleStr by FragmentArgumentOrNullDelegate<String>()
    var contentStr by FragmentArgumentOrNullDelegate<String>()
    var ctaStr by FragmentArgumentOrNullDelegate<String>()

    /**
     * This is a plain field, so a dialog recreated by the system starts with it null, and then the
     * buttons only dismiss.
     */
    var listener: ActionListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.photo_10_golaid_nommoc, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val imgView = view.findViewById<ImageView>(R.id.imageView)
        // The resource image wins; the URL is only loaded when no resource is set
        headerImageRes?.let {
            Glide.with(imgView).load(it).into(imgView)
        } ?: headerImageUrl?.let {
            Glide.with(imgView).load(it).into(imgView)
        }

        val titleTv = view.findViewById<TextView>(R.id.title)
        titleStr?.let {
            titleTv.text = it
        } ?: run {
            // GONE rather than INVISIBLE, so the empty title takes no space in the layout.
            titleTv.visibility = View.GONE
        }

        val contentTv = view.findViewById<TextView>(R.id.content)
        contentStr?.let {
            contentTv.text = it
        } ?: run {
            contentTv.visibility = View.GONE
        }

        val ctaTv = view.findViewById<TextView>(R.id.cta_btn)
        ctaStr?.let {
            ctaTv.text = it
        }

        val closeTv = view.findViewById<IconFontTextView>(R.id.close_btn)
        closeTv.setOnClickListener {
            // Dismissing with state loss avoids an exception when the tap comes after the host
            // saved its state; the listener is called after dismissal starts.
            dismissAllowingStateLoss()
            listener?.onCloseClick()
        }
        ctaTv.setOnClickListener {
            dismissAllowingStateLoss()
            listener?.onCtaClick()
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

}
