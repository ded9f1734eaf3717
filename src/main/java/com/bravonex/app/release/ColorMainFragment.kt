package com.bravonex.app.release

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bravonex.app.R
import com.bravonex.baselib.common.CommonBaseFragment

/**
 * The colour panel of the background tool: the swatch row (FragmentBgColor) and, on its second
 * tab, the full colour picker (FullColorPickerFragment). A swatch applies its colour through the
 * editor; the picker's colours go through BgViewModel to FragmentBgList, which applies them.
 */
class ColorMainFragment : CommonBaseFragment() {
    private var mode = FragmentBgList.MODE_BACKGROUND

    /** The mode of FragmentBgList: background colour, or the selected text's background. */
    fun setMode(mode: Int) {
        this.mode = mode
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.bg_color_main, container, false)
        view.findViewById<View>(R.id.bg_color_swatches).setOnClickListener { showSwatches() }
        view.findViewById<View>(R.id.bg_color_full).setOnClickListener { showPicker() }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState == null) {
            showSwatches()
        }
    }

    /** The swatches are built anew, so colours committed in the picker lead the row. */
    private fun showSwatches() {
        val swatches = FragmentBgColor()
        swatches.setMode(mode)
        childFragmentManager.beginTransaction()
            .replace(R.id.bg_color_container, swatches, FragmentBgColor.TAG)
            .commitNowAllowingStateLoss()
    }

    private fun showPicker() {
        childFragmentManager.beginTransaction()
            .replace(R.id.bg_color_container, FullColorPickerFragment(), FullColorPickerFragment.TAG)
            .commitNowAllowingStateLoss()
    }
}
