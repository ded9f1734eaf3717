/*
 * An ImageView that wraps each bitmap given to setImageBitmap in a rounded drawable. Images set
 * any other way are not rounded.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

public class RoundImageView extends ImageView {
    public int cornerRadius = -1;

    public RoundImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bm);
        // A negative radius uses half the bitmap width, which gives a circle for a square bitmap;
        // 200px wide gives radius 100.
        drawable.setCornerRadius(cornerRadius < 0 ? (float) (bm.getWidth() / 2) : cornerRadius);
        drawable.setAntiAlias(true);
        setImageDrawable(drawable);
    }

    /**
     * The radius takes effect on the next setImageBitmap call only.
     */
    public void setCornerRadius(int radius) {
        this.cornerRadius = radius;
    }

}
