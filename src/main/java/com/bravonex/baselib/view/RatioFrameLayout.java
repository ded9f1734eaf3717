/*
 * A frame layout whose height is forced to its width divided by a ratio attribute; a ratio of 0 or
 * less leaves normal measuring untouched.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.bravonex.baselib.R;

public class RatioFrameLayout extends FrameLayout {

    private final float ratio;

    public RatioFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageRatioLayout);
        // The default of 0 turns ratio sizing off when the attribute is missing.
        ratio = a.getFloat(R.styleable.ImageRatioLayout_ratio, 0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSpec = heightMeasureSpec;

        if (ratio > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The height spec is replaced by an exact one; width 900 with ratio 1.5 gives 600. The
            // width size is read whatever its mode.
            heightSpec = MeasureSpec.makeMeasureSpec((int) (width / ratio), MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightSpec);
    }
}
