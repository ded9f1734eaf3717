package com.bravonex.imagelib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

/**
 * This view will draw an ImageView across the entirety of the width that is
 * given to it. The amount of height will be determined by the ratio of the size
 * of the drawable. A drawable without an intrinsic size is measured with a
 * 1200 x 627 (width x height) ratio.
 */
public class FitWidthScaleImageView extends ImageView {

    public FitWidthScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FitWidthScaleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            final Drawable d = this.getDrawable();
            if (null == d) {
                super.setMeasuredDimension(0, 0);
                return;
            }
            final int width = MeasureSpec.getSize(widthMeasureSpec);

            if (d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
                // For example, width 600 with a 400x200 drawable gives height 300. Integer
                // division rounds down, and the height spec is ignored.
                super.setMeasuredDimension(width, d.getIntrinsicHeight() * width
                        / d.getIntrinsicWidth());
            } else {
                // Same fallback ratio as the class comment: width 1200 gives height 627.
                super.setMeasuredDimension(width, width * 627 / 1200);
            }
        } catch (Exception e) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A drawing exception is logged and that frame is skipped rather than crashing the app.
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            Log.d("FitWidthScaleImageView", "onDraw crash:", e);
        }
    }
}
