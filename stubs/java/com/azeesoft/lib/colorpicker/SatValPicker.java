/*
 * Hue, saturation and value live in three fields that getColor and onDraw both read, so each
 * setter and each touch that changes them calls invalidate to redraw the square and its marker.
 * Saturation and value are clamped to 0 to 1, but the hue is stored as given. A view with zero
 * width or height ignores touches.
 */
package com.azeesoft.lib.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/**
 * Stand-in for the colour-picker library's saturation/value square (the library is not served).
 * Across runs the saturation (0 to 1), down runs the value (1 to 0) of the hue set by the hue
 * slider. A touch picks the colour under the finger: moving reports it to the move listener,
 * lifting to the up and selected listeners; a new hue reports to the from-hue listener. Colours
 * are opaque and go with their hex text "#AARRGGBB".
 */
public class SatValPicker extends View {

    public interface OnColorSelectedListener {
        void onColorSelected(int color, String hexVal);
    }

    public interface OnColorSelectedFromHueListener {
        void onColorSelected(int color, String hexVal, boolean commitChange);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float hue;
    private float saturation = 1f;
    private float value = 1f;
    private OnColorSelectedListener selectedListener;
    private OnColorSelectedListener moveListener;
    private OnColorSelectedListener upListener;
    private OnColorSelectedFromHueListener fromHueListener;

    public SatValPicker(Context context) {
        this(context, null);
    }

    public SatValPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        selectedListener = listener;
    }

    public void setOnColorSelectedMoveListener(OnColorSelectedListener listener) {
        moveListener = listener;
    }

    public void setOnColorSelectedUpListener(OnColorSelectedListener listener) {
        upListener = listener;
    }

    public void setOnColorSelectedFromHueListener(OnColorSelectedFromHueListener listener) {
        fromHueListener = listener;
    }

    /** Places the marker; reports nothing. */
    public void setSaturationAndValue(float saturation, float value) {
        this.saturation = clamp(saturation);
        this.value = clamp(value);
        invalidate();
    }

    public void refreshSatValPicker(float hue, boolean sendToObservers) {
        refreshSatValPicker(hue, sendToObservers, false);
    }

    /** Takes a new hue; observers hear the resulting colour when asked to. */
    public void refreshSatValPicker(float hue, boolean sendToObservers, boolean commitChange) {
        this.hue = hue;
        invalidate();
        if (sendToObservers && fromHueListener != null) {
            int color = getColor();
            fromHueListener.onColorSelected(color, hex(color), commitChange);
        }
    }

    public int getColor() {
        return Color.HSVToColor(new float[]{hue, saturation, value});
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return false;
        }
        saturation = clamp(event.getX() / getWidth());
        value = 1f - clamp(event.getY() / getHeight());
        invalidate();
        int color = getColor();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (moveListener != null) {
                    moveListener.onColorSelected(color, hex(color));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (upListener != null) {
                    upListener.onColorSelected(color, hex(color));
                }
                if (selectedListener != null) {
                    selectedListener.onColorSelected(color, hex(color));
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        paint.setShader(new LinearGradient(0, 0, w, 0, Color.WHITE,
                Color.HSVToColor(new float[]{hue, 1f, 1f}), Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        paint.setShader(new LinearGradient(0, 0, 0, h, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        paint.setColor(value > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(saturation * w, (1f - value) * h, 12f, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    private static String hex(int color) {
        return String.format(Locale.US, "#%08X", color);
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
