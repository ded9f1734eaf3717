/*
 * A filled triangle pointing down that flips with a 300ms rotation animation each time
 * rotateForward or rotateBackward finds it in the matching state.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.view.ViewCompat;

public class SelectorTriangleIndicator extends View {

    private int width, height;

    private Paint paint;

    private Path path;

    /**
     * The sign of this value is the state. When positive, only rotateForward animates; when
     * negative, only rotateBackward does.
     */
    private int rotation;

    public SelectorTriangleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public SelectorTriangleIndicator(Context context,
                                     AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        rotation = 180;
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        path = new Path();
    }

    /**
     * From the start value 180, this animates to 180 and flips the state to -180. rotateBackward
     * then animates to 0 and restores 180.
     */
    public void rotateForward() {
        if (rotation > 0) {
            animateRotation();
        }
    }

    public void rotateBackward() {
        if (rotation < 0) {
            animateRotation();
        }
    }

    private void animateRotation() {
        ViewCompat.animate(this).rotation(rotation > 0 ? rotation : 0.0F).setDuration(300L).start();
        rotation = -rotation;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        // With an UNSPECIFIED width, the earlier size is kept (0 before the first sized pass). The
        // height is taken from the height spec whatever its mode.
        if (specMode == MeasureSpec.AT_MOST || specMode == MeasureSpec.EXACTLY) {
            width = MeasureSpec.getSize(widthMeasureSpec);
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        this.setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is rebuilt each draw: a full-width top edge and an apex at bottom centre.
        path.reset();
        path.moveTo(0, 0);
        path.lineTo(width, 0);
        path.lineTo(width / 2, height);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * The view is not invalidated here, so the new colour shows on the next draw.
     */
    public void setPaintColor(int paintColor) {
        paint.setColor(paintColor);
    }
}
