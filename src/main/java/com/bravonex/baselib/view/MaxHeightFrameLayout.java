/*
 * Limits the layout to 70% of the screen height once enabled, by rewriting its layout params
 * height after a size change that goes past the limit.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.bravonex.app.common.util.DisplayUtils;

public class MaxHeightFrameLayout extends FrameLayout {

    private int maxHeight = -1;

    public MaxHeightFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only the params are changed, so the new height appears on the next layout pass.
        if (maxHeight != -1 && h > maxHeight) {
            getLayoutParams().height = maxHeight;
        }
    }

    public void setHeightLimited(boolean limited) {
        if (limited) {
            // The limit is fixed when this is called; a 2000px screen gives 1400.
            maxHeight = (int) (DisplayUtils.getScreenHeight(getContext()) * 0.7);
        } else {
            maxHeight = -1;
        }
    }
}
