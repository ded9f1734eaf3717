package com.azeesoft.lib.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Stand-in for the colour-picker library's hue slider (the library is not served): a SeekBar over
 * the hue circle, 0 to 359 degrees. Moving it reports the hue to the picked listener (told to
 * notify observers when the user moved it), letting go reports it to the picked-up listener.
 */
public class HuePicker extends SeekBar {

    public interface OnHuePickedListener {
        void onHuePicked(float hue, boolean sendToObservers);
    }

    private OnHuePickedListener pickedListener;
    private OnHuePickedListener pickedUpListener;

    public HuePicker(Context context) {
        this(context, null);
    }

    public HuePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(359);
        int[] spectrum = new int[7];
        for (int i = 0; i < spectrum.length; i++) {
            spectrum[i] = Color.HSVToColor(new float[]{i * 60f % 360f, 1f, 1f});
        }
        setProgressDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, spectrum));
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (pickedListener != null) {
                    pickedListener.onHuePicked(progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (pickedUpListener != null) {
                    pickedUpListener.onHuePicked(seekBar.getProgress(), true);
                }
            }
        });
    }

    public void setOnHuePickedListener(OnHuePickedListener listener) {
        pickedListener = listener;
    }

    public void setOnHuePickedUpListener(OnHuePickedListener listener) {
        pickedUpListener = listener;
    }

    /** Picks the hue (degrees) as if moved to it; the thumb follows setProgress. */
    public void setHue(float hue, boolean sendToObservers) {
        if (pickedListener != null) {
            pickedListener.onHuePicked(hue, sendToObservers);
        }
    }
}
