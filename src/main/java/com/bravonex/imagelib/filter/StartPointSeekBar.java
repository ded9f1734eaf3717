/*
 * Custom view that draws a track, a highlighted segment and a round thumb for an integer value
 * kept within min..max. Touches map the finger's x linearly onto the range and go through the same
 * clamping update as setProgress, which calls the listener only when the value really changes. The
 * track ends sit one thumb radius inside the padding, so the thumb is never cut off at either end.
 */
package com.bravonex.imagelib.filter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar over a range that may run below zero (e.g. -1000..1000): the track is marked from the
 * start point (zero, or the minimum) to the thumb, so a value reads as a distance from that point.
 */
public class StartPointSeekBar extends View {

    public interface OnSeekBarChangeListener {
        void onProgressChanged(StartPointSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(StartPointSeekBar seekBar);

        void onStopTrackingTouch(StartPointSeekBar seekBar);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private int min = 0;
    private int max = 100;
    private int progress;
    private boolean startPointEnabled;
    private OnSeekBarChangeListener listener;

    public StartPointSeekBar(Context context) {
        this(context, null);
    }

    public StartPointSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are given in dp and turned into pixels, so on a density-2 screen the thumb radius
        // is 16 px.
        thumbRadius = 8 * density;
        trackPaint.setColor(Color.GRAY);
        trackPaint.setStrokeWidth(2 * density);
        markPaint.setColor(0xff00dcec);
        markPaint.setStrokeWidth(3 * density);
    }

    public void setRange(int min, int max) {
        this.min = min;
        // Keeping max at least min + 1 stops xOf and the touch mapping from dividing by zero, so
        // setRange(5, 5) becomes 5..6. Setting progress again clamps the old value into the new
        // range and may call the listener.
        this.max = Math.max(min + 1, max);
        setProgress(progress);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int value) {
        update(value, false);
    }

    /** Marks the track from the start point (zero within the range) instead of from the minimum. */
    public void setStartPointEnabled(boolean enabled) {
        startPointEnabled = enabled;
        invalidate();
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    private void update(int value, boolean fromUser) {
        int clamped = Math.max(min, Math.min(max, value));
        // Setting the same value again, or a drag that stays on one value, calls no listener;
        // setProgress passes fromUser false.
        boolean changed = clamped != progress;
        progress = clamped;
        invalidate();
        if (changed && listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
    }

    private float left() {
        return getPaddingLeft() + thumbRadius;
    }

    private float right() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float xOf(int value) {
        // With min -1000, max 1000, left 20 and right 220, value 0 lands at 20 + 200 * 1000 / 2000
        // = 120.
        return left() + (right() - left()) * (value - min) / (float) (max - min);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (thumbRadius * 3) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        canvas.drawLine(left(), y, right(), y, trackPaint);
        // The zero start point applies only when the range spans both signs; for 0..100 or 10..50
        // the mark starts at min.
        int start = startPointEnabled && min < 0 && max > 0 ? 0 : min;
        canvas.drawLine(xOf(start), y, xOf(progress), y, markPaint);
        canvas.drawCircle(xOf(progress), y, thumbRadius, markPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before layout, or when the view is too narrow, the track has no length, so touches are
        // refused rather than dividing by zero.
        if (!isEnabled() || right() <= left()) {
            return false;
        }
        float fraction = (event.getX() - left()) / (right() - left());
        // The fraction can pass 0 or 1 when the finger leaves the track, and update clamps the
        // result. With the numbers above, x 170 gives fraction 0.75 and value round(-1000 + 0.75 *
        // 2000) = 500.
        int value = Math.round(min + fraction * (max - min));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the drag once it starts.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                update(value, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                update(value, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                update(value, true);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return false;
        }
    }
}
