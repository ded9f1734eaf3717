/*
 * Builds the meme panel with two sliders for the space above and below the image, writing the
 * values into ImageContainer and saving them to the host activity's private preferences.
 * onCreateView attaches both listeners first and then sets starting spaces by meme layout mode. It
 * moves the sliders to match and calls each listener's onStopTrackingTouch directly, so the values
 * are saved and the canvas redrawn once at creation. Accepted changes redraw with redraw(1), and
 * drag ends redraw with redraw(2).
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravonex.app.R;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.baselib.common.CommonBaseFragment;

/**
 * Meme panel with up and down space sliders. Each slider maps progress to a fraction of
 * progress / 100, and the two progresses together may not exceed 99.
 */
public class FragmentBorderMeme extends CommonBaseFragment {

    // -22 marks a value that has not been set yet
    private float upSpace = -22.0F;
    private float downSpace = -22.0F;

    /**
     * Last accepted positions. Both the sum check and the busy reset push a bar back to these
     * values.
     */
    private int upProgress;
    private int downProgress;
    private float baseSpace;
    private EditorActivity activity;

    SharedPreferences preference;
    SharedPreferences.Editor editor;

    private View rootView;

    @Override
    public void onAttach(Activity activity) {
        this.activity = (EditorActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View borderLayout;
        rootView = inflater.inflate(R.layout.photo_lenap_emem_redrob, container, false);
        borderLayout = rootView.findViewById(R.id.border_layout);

        // The host activity's private preferences and a single editor reused by saveSpace.
        preference = activity.getPreferences(Context.MODE_PRIVATE);
        editor = preference.edit();

        baseSpace = ImageContainer.getInstance().getMinPrecent();

        baseSpace = 0.0f;

        if (borderLayout != null) {
            borderLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

        final TextView seekTip = rootView.findViewById(R.id.seek_tip);
        SeekBar upSeekBar = rootView.findViewById(R.id.up_seek_bar);
        SeekBar downSeekBar = rootView.findViewById(R.id.down_seek_bar);

        // Registered before syncSeekBars, so the setProgress calls made there pass through these
        // listeners.
        SeekBar.OnSeekBarChangeListener upListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Checked before the busy state. A move that would push up plus down above 99 is
                // reverted to upProgress. With downProgress 40, an up progress of 60 sums to 100
                // and is pushed back, while 59 is accepted.
                if (downProgress + progress > 99) {
                    seekBar.setProgress(upProgress);

                    return;
                }

                seekTip.setText(progress + "");

                if (activity.busy) {
                    if (progress != upProgress) {
                        seekBar.setProgress(upProgress);
                    }
                } else {

                    float value;
                    // Progress from 0 to 100 becomes a fraction, so 25 gives 0.25.
                    value = progress / 100.0f;

                    ImageContainer.getInstance().setUp_space(value);
                    upProgress = progress;

                    // Always kept, so every drag end saves the latest accepted value.
                    upSpace = value;

                    if (activity.photoView != null) {
                        activity.photoView.redraw(1);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekTip.setText(seekBar.getProgress() + "");
                seekTip.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekTip.setVisibility(View.GONE);

                ImageContainer.getInstance().setBorderChanged(true);

                saveSpace("UP_SPACE", upSpace);

                if (activity.photoView != null)
                    activity.photoView.redraw(2);
            }
        };
        upSeekBar.setOnSeekBarChangeListener(upListener);

        SeekBar.OnSeekBarChangeListener downListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // The same sum rule, applied from the down side using upProgress.
                if (upProgress + progress > 99) {
                    seekBar.setProgress(downProgress);

                    return;
                }

                seekTip.setText(progress + "");
                if (activity.busy) {
                    if (progress != downProgress) {
                        seekBar.setProgress(downProgress);
                    }
                } else {
                    float value;
                    value = progress / 100.0f;
                    if (value <= 0) {
                        value = 0;
                    }

                    ImageContainer.getInstance().setDown_space(value);
                    downProgress = progress;

                    downSpace = value;

                    if (activity.photoView != null)
                        activity.photoView.redraw(1);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekTip.setText(seekBar.getProgress() + "");
                seekTip.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekTip.setVisibility(View.GONE);
                ImageContainer.getInstance().setBorderChanged(true);

                saveSpace("DOWN_SPACE", downSpace);

                if (activity.photoView != null)
                    activity.photoView.redraw(2);
            }
        };
        downSeekBar.setOnSeekBarChangeListener(downListener);

        // Meme layout mode starts both spaces at 0.17. Otherwise the up space uses
        // DEFAULT_UP_SPACE and the down space is 0. These values replace whatever ImageContainer
        // held each time the view is created.
        if (EditorConfig.isMemeLayoutMode()) {
            ImageContainer.getInstance().setUp_space(0.17f);
            ImageContainer.getInstance().setDown_space(0.17f);
        } else {
            ImageContainer.getInstance().setUp_space(DefaultValues.DEFAULT_UP_SPACE);
            ImageContainer.getInstance().setDown_space(0.000f);
        }

        syncSeekBars(upSeekBar, downSeekBar);

        // Called directly to run the drag-end path: each call marks the border changed, saves its
        // space and redraws. A value still at -22 is skipped by saveSpace.
        upListener.onStopTrackingTouch(upSeekBar);
        downListener.onStopTrackingTouch(downSeekBar);
        return rootView;
    }

    private void syncSeekBars(SeekBar upSeekBar, SeekBar downSeekBar) {
        if (upSeekBar != null && downSeekBar != null) {

            // Casting truncates the scaled value toward zero rather than rounding it.
            upSeekBar.setProgress((int) (ImageContainer.getInstance().getUp_space() * 100));
            downSeekBar.setProgress((int) (ImageContainer.getInstance().getDown_space() * 100));

            // Saves the container values at once. saveSpace skips only the -22 marker.
            saveSpace("UP_SPACE", ImageContainer.getInstance().getUp_space());
            saveSpace("DOWN_SPACE", ImageContainer.getInstance().getDown_space());

            upProgress = upSeekBar.getProgress();
            downProgress = downSeekBar.getProgress();
        }
    }

    /**
     * Writes one float with apply() and ignores the -22 marker.
     */
    private void saveSpace(String key, float space) {
        if (space == -22.0F) {
            return;
        }
        editor.putFloat(key, space).apply();
    }
}
