/*
 * An ImageView whose height is its width divided by a ratio, with an optional stroked border drawn
 * inside its bounds whenever a drawable is set.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bravonex.baselib.R;

public class RatioImageView extends ImageView {

    private final float ratio;

    private final int borderWidth;

    private final int borderColor;

    private Paint borderPaint;

    public RatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ImageRatioLayout);
        // The default 2 makes the height half the width when no ratio is given; 0 or less turns
        // ratio sizing off.
        ratio = a.getFloat(R.styleable.ImageRatioLayout_ratio, 2f);
        borderWidth = a.getDimensionPixelSize(R.styleable.ImageRatioLayout_border_width, 0);
        // The border defaults to opaque white.
        borderColor = a.getColor(R.styleable.ImageRatioLayout_border_color, 0xFFFFFFFF);

        // The paint exists only for a positive width; onDraw tests borderWidth before using it.
        if (borderWidth > 0) {
            borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setColor(borderColor);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(borderWidth);
        }

        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int heightSpec = heightMeasureSpec;

        if (ratio > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Width 600 with the default ratio 2 gives an exact height of 300.
            heightSpec = MeasureSpec.makeMeasureSpec((int) (width / ratio), MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightSpec);
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        try {
            super.onDraw(canvas);
            final Drawable drawable = getDrawable();
            if (drawable != null && borderWidth > 0) {
                // A stroke is centred on its path, so insetting by half the width keeps the whole
                // border inside the view; width 4 gives offset 2.
                int borderOffset = borderWidth / 2;
                canvas.drawRect(borderOffset, borderOffset, getWidth() - borderOffset,
                        getHeight() - borderOffset, borderPaint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
