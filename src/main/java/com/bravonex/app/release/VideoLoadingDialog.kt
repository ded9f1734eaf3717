/*
 * Full-screen loading dialog that cannot be cancelled: it inflates its layout and ignores both
 * outside taps and the back button, so only code can dismiss it.
 */
package com.bravonex.app.release

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bravonex.app.R
import com.bravonex.baselib.dialogs.AbsFullScreenDialog

/**
 * 视频加载对话框.
 *
 */
class VideoLoadingDialog : AbsFullScreenDialog() {

    companion object

    private lateinit var rootView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.photo_golaid_gnidaol_oediv, container, false)
        dialog!!.setCanceledOnTouchOutside(false)
        // Without this, the back button would still cancel the dialog; setCanceledOnTouchOutside
        // covers only taps outside it.
        isCancelable = false
        return rootView
    }

    override fun getScrimColor(): Int {
        return 0x55000000
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
