package com.bravonex.app.release;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.bravonex.app.R;
import com.bravonex.baselib.common.CommonBaseFragment;

/**
 * The blur tool: the collage background becomes the first photo blurred (ImageContainer's
 * background type 2), and the slider sets how strongly; the blur is made when the slider is let go.
 */
public class FragmentBlur extends CommonBaseFragment {
    public static final String TAG = "FragmentBlur";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_rab_kees_bilegami_ppadior, container, false);
        view.setBackgroundResource(R.color.editor_panel);
        final EditorActivity activity = (EditorActivity) getActivity();
        SeekBar seekBar = view.findViewById(R.id.photocolor_seek_bar);
        seekBar.setProgress(ImageContainer.getInstance().getBlurProgress());
        if (activity.bgController != null) {
            activity.bgController.setNoBackground(false); // a blur turns "none" off, as the other background choices do
        }
        ImageContainer.getInstance().setBgType(2);
        if (!activity.busy) { // still loading (a turn): the loaded canvas blurs its background itself
            activity.applyBlur(seekBar.getProgress(), true);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                ImageContainer.getInstance().setBlurProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (!activity.busy) {
                    activity.applyBlur(bar.getProgress(), true);
                }
            }
        });
        return view;
    }
}
