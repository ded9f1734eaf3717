/*
 * Sizes the image view to the height it is given and derives the width from the drawable's aspect
 * ratio, falling back to a 1200 by 627 ratio when the drawable reports no intrinsic size. With no
 * drawable it measures 0 by 0, and any exception hands measuring back to ImageView's default.
 */
package com.bravonex.imagelib.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FitHeightScaleImageView extends ImageView {
    public FitHeightScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FitHeightScaleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            final Drawable d = this.getDrawable();
            if (null == d) {
                super.setMeasuredDimension(0, 0);
                return;
            }
            final int height = MeasureSpec.getSize(heightMeasureSpec);
            if (d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
                // Example: height 300 with a 400 by 200 drawable gives width 300 * 400 / 200 =
                // 600; integer division truncates.
                super.setMeasuredDimension(height * d.getIntrinsicWidth() / d.getIntrinsicHeight(),
                        height);
            } else {
                // Example: height 100 gives 120000 / 627 = 191, truncated.
                super.setMeasuredDimension(height * 1200 / 627, height);
            }
        } catch (Exception e) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
