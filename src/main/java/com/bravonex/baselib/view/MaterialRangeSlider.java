/*
 * A two-handle range selector drawn across a horizontal strip. onMeasure turns the view width,
 * thumbCount and the listener's step data into pixel geometry: thumb width, a centred track, the
 * range span and the minimum gap between handles. onDraw paints both handles, the lines joining
 * them, an optional indicator and the side masks, then reports the range as percentages through
 * onRangeSliding. onTouchEvent calls hitTest on touch down to choose which handle later moves
 * drag, and clamps it. The listener must be set before the first measure pass, and setStepCount
 * before it for its thumbCount to be used.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.collection.LruCache;

import com.bravonex.baselib.R;
import com.bravonex.baselib.bitmap.BitmapUtils;

import java.math.BigDecimal;

public class MaterialRangeSlider extends View {

    /**
     * getThumbRatio places the indicator between the handles when sliding is hidden. getMaxSteps
     * is multiplied by stepCount to give totalSteps.
     */
    public interface RangeListener {
        void onRangeSliding(MaterialRangeSlider slider, int low, int high, int lpos, int hpos);
        void onRangeChanged(int low, int high);
        void onTouchDown();
        void onTouchUp();
        float getThumbRatio();
        int getMaxSteps();
        void onDragStateChanged(boolean rangeSeekBar);
    }

    private Context context;

    private Paint thumbPaint;

    private Paint linePaint;

    private Paint backgroundPaint;

    private Paint overlayPaint;

    private Paint indicatorPaint;

    private LruCache<String, Bitmap> bitmapCache;

    /**
     * Absolute x pixel of the low handle's left edge, sidePadding included.
     */
    private double lowPosition = 0;

    /**
     * Absolute x pixel of the high handle's right edge, sidePadding included.
     */
    private double highPosition = 0;

    private int trackWidth = 0;

    /**
     * Smallest pixel gap that drags keep between lowPosition and highPosition.
     */
    private int minDistance = 0;

    /**
     * Pixel span that maps to 0–100 percent, equal to stepCount times thumbWidth.
     */
    private int rangeWidth = 0;

    private int defaultThumbCount = 30;

    /**
     * Per instance, so the value set by setStepCount applies to this view only.
     */
    private int thumbCount = 30;

    private int thumbWidth;

    private int thumbHeight;

    private int halfThumbWidth;

    /**
     * hitTest code from the last ACTION_DOWN; it picks which handle ACTION_MOVE drags.
     */
    private int touchTarget = 0;

    private int height;

    private int screenWidth;

    private boolean initialized = false;

    private int sidePadding;

    /**
     * Starting percentages, turned into pixel positions on the first measure pass.
     */
    private double progressLow = 0;

    private double progressHigh = 100;

    /**
     * Set by setProgressLow/High so programmatic moves are not echoed through onRangeSliding;
     * cleared on the next touch down.
     */
    private boolean suppressCallback = false;

    private int strokeWidth = 4;

    private boolean rangeSlideVisible = true;

    private boolean compact = false;

    private RangeListener listener;

    private int stepCount;

    private int totalSteps;

    private float downX = 0;

    private float moveStartX = 0;

    private float moveStartY = 0;

    private float moveStartValue = 0;

    private final static int[] emptyStates = new int[] {};

    private final static int[] pressedFocusedStates = new int[] {
            android.R.attr.state_pressed, android.R.attr.state_window_focused
    };

    public MaterialRangeSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialRangeSlider(Context context, AttributeSet attrs, int defstyle) {
        super(context, attrs, defstyle);
        this.context = context;
        Resources resources = this.getResources();

        screenWidth = resources.getDisplayMetrics().widthPixels;

        // 18dp in pixels; onMeasure later recomputes it so the track is centred.
        sidePadding = (int) (18  * this.context.getResources().getDisplayMetrics().density);

        thumbPaint = new Paint();
        thumbPaint.setColor(resources.getColor(R.color.photo_ppa_elcric_gb));

        linePaint = new Paint();
        linePaint.setColor(resources.getColor(R.color.photo_ppa_elcric_gb));
        linePaint.setStrokeWidth(strokeWidth);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.parseColor("#1d1d1d"));

        overlayPaint = new Paint();
        overlayPaint.setColor(Color.parseColor("#bb1d1d1d"));

        indicatorPaint = new Paint();
        indicatorPaint.setColor(Color.RED);
        indicatorPaint.setStrokeWidth(5);

        // Bounded at 15% of the maximum heap in bytes; sizeOf charges each entry its bitmap byte
        // size, so eviction follows memory use, not entry count.
        final int cacheSize = Math.round(Runtime.getRuntime().maxMemory() * 0.15f);
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return sizeOfBitmap(key, value);
            }

            protected int sizeOfBitmap(String key, Bitmap value) {
                return BitmapUtils.getBitmapSize(value);
            }
        };
    }

    /**
     * thumbCount becomes 15 when compact and either useStepCount is false or maxSteps is at most
     * 30000; every other case gives 30. The new value is used on the next onMeasure.
     */
    public void setStepCount(int stepCount, boolean compact, boolean useStepCount, int maxSteps) {
        this.stepCount = stepCount;
        this.compact = compact;
        if (compact) {
            if (useStepCount) {
                if (maxSteps <= 10 * 3 * 1000) {
                    thumbCount = 15;
                } else {
                    thumbCount = 30;
                }
            } else {
                thumbCount = 15;
            }
        } else {
            thumbCount = 30;
        }
    }

    public int getThumbNum() {
        return thumbCount;
    }

    /**
     * Null bitmaps are ignored; a second put under the same key replaces the earlier bitmap.
     */
    public void cacheBitmap(String curItemUri, Bitmap bitmap) {
        if (bitmap != null) {
            bitmapCache.put(curItemUri, bitmap);
            invalidate();
        }
    }

    public int getThumWidth() {
        return thumbWidth;
    }

    public int getThumHeight() {
        return thumbHeight;
    }

    public void setRangeSlideVisible(boolean slideable) {
        rangeSlideVisible = slideable;
        redraw();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: width 1080 at density 3 gives sidePadding 54, trackWidth 972 and, with 30
        // thumbs, thumbWidth 32. trackWidth is then trimmed to 960 and sidePadding recentred to
        // 60.
        int width = measureWidth(widthMeasureSpec);

        screenWidth = width;

        trackWidth = screenWidth - sidePadding * 2;
        minDistance = (int) (trackWidth * 0.1f);

        thumbWidth = trackWidth/thumbCount;
        // 65dp rounded down to an even pixel count; e.g. 170.6 gives 170.
        thumbHeight = (int) (65 * getResources().getDisplayMetrics().density);
        thumbHeight = thumbHeight - thumbHeight%2;
        this.height = thumbHeight;
        halfThumbWidth = thumbWidth / 2;
        trackWidth = thumbWidth * thumbCount;
        sidePadding = (screenWidth - trackWidth) / 2;

        rangeWidth = stepCount * thumbWidth;

        // The listener is used here without a null check, so it must be set before the first
        // measure pass.
        totalSteps = stepCount * listener.getMaxSteps();
        // When the range is shorter than the track, the 10% gap is replaced by a step-based one.
        // Example: stepCount 15, maxSteps 1000, not compact: totalSteps 15000, minus = min(6000,
        // 15000) = 6000, rangeWidth 480, so minDistance = 6000 × 480 / 15000 = 192.
        if (rangeWidth < screenWidth - sidePadding * 2) {
            int minus = compact ? Math.min(listener.getMaxSteps() * 3, totalSteps) : Math.min(10 * 3 * 200, totalSteps);
            minDistance = (int) ((float) minus * rangeWidth / totalSteps);
        }

        // Only the first pass turns percentages into positions and reports them. Later passes keep
        // the positions set by dragging.
        if (!initialized) {
            lowPosition = roundTo2(progressLow / 100F * rangeWidth) + sidePadding;
            highPosition = roundTo2(progressHigh / 100F * rangeWidth ) + sidePadding;

            if (listener != null) {
                listener.onRangeChanged((int) lowPosition, (int) highPosition);
            }

            initialized = true;
        }

        // The height is always thumbHeight, whatever the height spec asks for.
        setMeasuredDimension(width, thumbHeight);
    }

    private int measureWidth(int measureSpec) {
        return MeasureSpec.getSize(measureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (listener == null) {
            return;
        }

        // The low handle extends right from lowPosition and the high handle left from
        // highPosition. Both are half a thumb wide, so they sit inside the selected span.
        canvas.drawRoundRect(new RectF((float) lowPosition, 0, (float) lowPosition + halfThumbWidth,
                thumbHeight), 4, 4, thumbPaint);

        canvas.drawRoundRect(new RectF((float) highPosition - halfThumbWidth, 0, (float) highPosition,
                thumbHeight), 4, 4, thumbPaint);

        // The top and bottom lines are inset 4px from each handle's outer edge and offset by half
        // the stroke, so they stay inside the view.
        canvas.drawLine(((float) lowPosition + 4), strokeWidth / 2,
                ((float) highPosition - 4f), strokeWidth / 2, linePaint);

        canvas.drawLine(((float) lowPosition + 4), thumbHeight - strokeWidth / 2,
                ((float) highPosition - 4f), thumbHeight - strokeWidth / 2, linePaint);

        // With sliding hidden, a red line marks the listener's ratio across the span; ratio 0.5
        // draws it midway between the handles.
        if (!rangeSlideVisible) {
            float ratio = listener.getThumbRatio();
            float indicatorX = (float) lowPosition + ratio * (float) (highPosition - lowPosition);
            canvas.drawLine(indicatorX, strokeWidth / 2, indicatorX, thumbHeight - strokeWidth / 2,
                    indicatorPaint);
        }

        // The left padding is filled solid; the area past the track's right end gets the
        // translucent overlay.
        canvas.drawRect(0, 0, sidePadding, thumbHeight, backgroundPaint);
        canvas.drawRect(((float) trackWidth) + sidePadding, 0, screenWidth, thumbHeight, overlayPaint);

        // rangeWidth is 0 before measurement or when stepCount is 0; returning here avoids
        // dividing by it.
        if (rangeWidth == 0) {
            return;
        }

        // Example: lowPosition 300, sidePadding 60, rangeWidth 960 gives 240 / 960 = 0.25,
        // reported as 25.
        double lowVal = roundTo2((lowPosition - sidePadding)/ rangeWidth) * 100;
        double highVal = roundTo2((highPosition - sidePadding) / rangeWidth) * 100;
        // This fires on every draw, even when nothing moved, unless a programmatic setter
        // suppressed it.
        if (listener != null && !suppressCallback) {
            listener.onRangeSliding(this, (int) lowVal, (int) highVal, (int) lowPosition,
                    (int) highPosition);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets touches pass to other views while sliding is hidden.
        if (listener == null || !rangeSlideVisible) {
            return false;
        }

        // Below 3000 total steps, touches are consumed but move nothing.
        if (totalSteps < 10 * 3 * 100) {
            return true;
        }

        boolean handled = false;
        // For target 6 the down returns false, so Android sends this view no more events of that
        // gesture. Every other target, including 0 and 5, claims the gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (listener != null) {
                listener.onTouchDown();
                suppressCallback = false;
            }
            touchTarget = hitTest(event);
            downX = event.getX();
            redraw();
            if (touchTarget == 6) {
                if (listener != null) {
                    listener.onDragStateChanged(true);
                }
            } else {
                handled = true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Low handle: pinned to sidePadding at the left, and capped so minDistance still fits
            // before the range end. If the gap drops to minDistance or less, the high handle is
            // pushed right. Example: minDistance 97, high 500, low dragged to 450 gives high 547.
            if (touchTarget == 1) {
                if (event.getX() < 0 || event.getX() <= sidePadding) {
                    lowPosition = sidePadding;
                } else if (event.getX() >= rangeWidth - minDistance + sidePadding) {
                    lowPosition = rangeWidth - minDistance + sidePadding;
                    highPosition = lowPosition + minDistance;
                } else {
                    lowPosition = roundTo2(event.getX());
                    if (lowPosition > trackWidth - minDistance + sidePadding) {
                        lowPosition = trackWidth - minDistance + sidePadding;
                    }
                    if (highPosition - lowPosition <= minDistance) {
                        if (lowPosition <= trackWidth - minDistance + sidePadding) {
                            highPosition = lowPosition + minDistance;
                        } else {
                            highPosition = trackWidth + sidePadding;
                            lowPosition = highPosition - minDistance;
                        }
                    }
                }
                if (listener != null) {
                    listener.onDragStateChanged(true);
                }
                handled = true;
            } else if (touchTarget == 2) {
                if (event.getX() < sidePadding) {
                    lowPosition = sidePadding;
                    highPosition = lowPosition + minDistance;
                } else if (event.getX() > rangeWidth + sidePadding) {
                    highPosition = rangeWidth + sidePadding;
                } else {
                    highPosition = roundTo2(event.getX());
                    if (highPosition < sidePadding + minDistance) {
                        highPosition = sidePadding + minDistance;
                    }

                    if (highPosition - lowPosition <= minDistance) {
                        if (highPosition >= sidePadding + minDistance) {
                            lowPosition = highPosition - minDistance;
                        } else {
                            lowPosition = sidePadding;
                            highPosition = lowPosition + minDistance;
                        }
                    }
                }

                if (listener != null) {
                    listener.onDragStateChanged(false);
                }
                handled = true;
            }

            // The redraw runs onDraw, which reports the new range through onRangeSliding.
            redraw();
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (listener != null) {
                listener.onTouchUp();
            }
        }

        return handled;
    }

    // 1: low thumb, 2: high thumb, 6: range area, 0: elsewhere inside the view, 5: outside
    public int hitTest(MotionEvent event) {
        int layoutHeight = height;
        int top = 0;
        int bottom = layoutHeight;

        // Each handle zone reaches a full thumb width on both sides of its position. Low is tested
        // first, so where the zones overlap the touch goes to the low handle.
        if (event.getY() >= top && event.getY() <= bottom &&
                event.getX() >= lowPosition - halfThumbWidth * 2&&
                event.getX() <= lowPosition + halfThumbWidth * 2) {
            return 1;
        }

        if (event.getY() >= top && event.getY() <= bottom
                && event.getX() >= highPosition - halfThumbWidth * 2&&
                event.getX() <= highPosition + halfThumbWidth * 2) {
            return 2;
        }

        if (event.getX() >= 0 &&
                event.getX() <= screenWidth &&
                event.getY() >= top &&
                event.getY() <= bottom) {
            // Target 6 covers three bands: between the handles, left of the low handle, and right
            // of the high handle up to the right padding. Each applies only when stepCount equals
            // thumbCount.
            if (event.getX() >= lowPosition + halfThumbWidth && event.getX() <= highPosition - halfThumbWidth &&
                    event.getY() >= top && event.getY() <= bottom && stepCount == thumbCount) {
                return 6;
            }
            if (event.getX() >= 0 && event.getX() < lowPosition && event.getY() >= top &&
                    event.getY() <= bottom && stepCount == thumbCount) {
                return 6;
            }
            if (event.getX() > highPosition && event.getX() < screenWidth - sidePadding&&
                    event.getY() >= top && event.getY() <= bottom  && stepCount == thumbCount) {
                return 6;
            }

            return 0;
        }

        return 5;
    }

    public void redraw() {
        invalidate();
    }

    /**
     * Before the first measure rangeWidth is 0, so lowPosition is just sidePadding; the stored
     * percentage is applied again by the first onMeasure.
     */
    public void setProgressLow(double progressLow) {
        this.progressLow = progressLow;
        // Scales by rangeWidth, like onMeasure. It also blocks the
        // next onRangeSliding callback until a touch down.
        lowPosition = roundTo2(this.progressLow / 100F * rangeWidth) + sidePadding;
        suppressCallback = true;
        redraw();
    }

    /**
     * Same as setProgressLow, for the high handle.
     */
    public void setProgressHigh(double progressHigh) {
        this.progressHigh = progressHigh;
        highPosition = roundTo2(this.progressHigh / 100F * rangeWidth) + sidePadding;
        suppressCallback = true;
        redraw();
    }

    public void setOnSeekBarChangeListener(RangeListener listener) {
        this.listener = listener;
    }

    /**
     * BigDecimal keeps the double's exact binary value, then rounds HALF_UP to two decimals; 0.125
     * is exact in binary and becomes 0.13.
     */
    public static double roundTo2(double x) {
        BigDecimal bigDecimal = new BigDecimal(x);
        return bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
}
