/*
 * A ConstraintLayout that fills itself with a progress overlay layout through data binding and
 * loads a label string. Both steps happen in inflateLayout, which each constructor calls before
 * the view is used.
 */
package com.bravonex.app.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import com.bravonex.app.R
import com.bravonex.app.databinding.ProgressOverlayBinding

class CommonProgressView : ConstraintLayout {
    /**
     * Set in inflateLayout during construction, so it is initialised before any other code can
     * reach it.
     */
    private lateinit var binding: ProgressOverlayBinding
    private lateinit var label: String

    /**
     * Only the constructors taking an AttributeSet exist, so the view can be built from XML but
     * not from a Context alone.
     */
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        inflateLayout(context)
    }

    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int)
            : super(context, attributeSet, defStyleAttr) {
        inflateLayout(context)
    }

    private fun inflateLayout(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Passing this with attachToRoot true adds the inflated views as children of this layout.
        binding = DataBindingUtil.inflate(inflater, R.layout.photo_rabssergorp, this, true)
        label = context.getString(R.string.photo_gnivas)
    }
}
