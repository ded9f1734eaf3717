/*
 * Builds the border panel of the photo editor, with sliders for outer spacing, inner spacing and
 * corner radius, a strip of frame thumbnails, a restore button and a button that opens a
 * background list. onCreateView reads EditorConfig.editMode and the ImageContainer grid mode to
 * set the spacing limit (maxSpace) and three flags that hide controls and decide whether slider
 * values are kept for saving. Each accepted slider move writes into the ImageContainer singleton
 * and asks the activity's photoView to redraw. A drag end marks the border as changed and saves
 * the kept value to the activity's private preferences. syncSeekBars maps container values back to
 * slider positions and runs at creation, after restoreDefaults and through the public
 * refreshSeekBars.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravonex.app.R;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.baselib.common.CommonBaseFragment;

public class FragmentBorder extends CommonBaseFragment {

    // -22 marks a value that has not been set yet
    private float innerSpace = -22.0F;
    private float outerSpace = -22.0F;
    private float cornerRadius = -22.0F;

    /**
     * Last slider positions accepted outside a busy state. A busy activity pushes each slider back
     * to its own value, and syncSeekBars reads them back from the bars after positioning them.
     */
    private int innerProgress;
    private int outerProgress;
    private int cornerProgress;
    /**
     * Upper bound on spacing, since the sliders span 0 to maxSpace / 2. It starts as
     * ImageContainer.getMinPrecent() and becomes 60 or 80 in some edit modes.
     */
    private float maxSpace;
    /**
     * These three flags are set once per onCreateView. If any is true, slider values are not
     * copied into outerSpace, innerSpace or cornerRadius, so the drag-end save writes nothing
     * while those fields still hold -22. spaceLocked or isFixedGrid also hides the inner slider.
     */
    private boolean spaceLocked;
    private boolean isLayoutMode;
    private boolean isFixedGrid;
    /**
     * Set in onAttach by a cast, so the fragment must be attached to an EditorActivity or a
     * ClassCastException is thrown.
     */
    private EditorActivity activity;

    /**
     * The host activity's private preferences and a single editor reused for every save. Both are
     * set in onCreateView, so saveSpace and restoreDefaults depend on that call having run.
     */
    SharedPreferences preference;
    SharedPreferences.Editor editor;

    /**
     * Kept so refreshSeekBars can find the sliders. It stays null until onCreateView runs, and
     * refreshSeekBars checks for that.
     */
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
        rootView = inflater.inflate(R.layout.photo_lenap_tsujda_redrob, container, false);
        borderLayout = rootView.findViewById(R.id.border_layout);
        View frameLayout = rootView.findViewById(R.id.frame_layout);

        preference = activity.getPreferences(Context.MODE_PRIVATE);
        editor = preference.edit();

        // Default spacing limit, which the mode switch below may replace.
        maxSpace = ImageContainer.getInstance().getMinPrecent();

        loadFrameThumbs(frameLayout);

        // The flags are reset before the switch, so unlisted modes, and each re-creation of the
        // view, start with all three false.
        spaceLocked = false;
        isLayoutMode = false;
        isFixedGrid = false;
        // Grid mode 4 counts as a fixed grid in modes 0, 4, 5, 9 and 10.
        switch (EditorConfig.editMode) {
            case 0:
                if (ImageContainer.getInstance().getGridMode() == 4) {
                    isFixedGrid = true;
                }
                break;
            // Mode 6 hides the frame strip, locks spacing and uses a fixed limit of 60, so the
            // spacing sliders reach at most 30.
            case 6:
                Drawable tmpDrawable = getResources().getDrawable(R.drawable.photo_erotser_noci);
                tmpDrawable.setAlpha(0xFF);
                frameLayout.setVisibility(View.GONE);
                spaceLocked = true;
                maxSpace = 60.0f;
                break;
            case 4: {

                isLayoutMode = true;
                if (ImageContainer.getInstance().getGridMode() == 4) {
                    isFixedGrid = true;
                }

                // In mode 4, spacing is locked and the limit raised to 80 only when layouts are
                // supported and there is exactly one image.
                if (ImageContainer.getInstance().isSupportLayout() && ImageContainer.getInstance().getImages().length == 1) {
                    spaceLocked = true;
                    maxSpace = 80.0f;
                }
                break;
            }
            // Modes 5, 9 and 10 always lock spacing with a limit of 80.
            case 5:
            case 9:
            case 10:
                spaceLocked = true;
                if (ImageContainer.getInstance().getGridMode() == 4) {
                    isFixedGrid = true;
                }
                maxSpace = 80.0f;
                break;
        }

        // Setting a listener makes the panel clickable, so taps on its empty area are consumed
        // here and do not reach views below.
        if (borderLayout != null) {
            borderLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

        final TextView seekTip = rootView.findViewById(R.id.seek_tip);
        SeekBar outerSeekBar = rootView.findViewById(R.id.outer_seek_bar);
        SeekBar innerSeekBar = rootView.findViewById(R.id.inner_seek_bar);
        SeekBar cornerSeekBar = rootView.findViewById(R.id.corner_seek_bar);

        // This runs before any listener is attached, so the initial setProgress calls cannot
        // redraw or write to ImageContainer. Its clamp to the current cells can cut the spacing
        // and radius, so the canvas is redrawn when it did.
        ImageContainer imageContainer = ImageContainer.getInstance();
        // The values are captured before syncing so that any clamp can be detected by comparison
        // afterwards.
        float[] before = {imageContainer.getOuter_space(), imageContainer.getInner_space(), imageContainer.getCorner_radious()};
        syncSeekBars(outerSeekBar, innerSeekBar, cornerSeekBar);
        if ((before[0] != imageContainer.getOuter_space() || before[1] != imageContainer.getInner_space()
                || before[2] != imageContainer.getCorner_radious()) && activity.photoView != null) {
            activity.photoView.redraw(2);
        }

        // Shown here, but it may be hidden again further down when the corner slider does not
        // apply.
        rootView.findViewById(R.id.corner_layout).setVisibility(View.VISIBLE);

        outerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekTip.setText(progress + "");

                // While the activity is busy, the slider is pushed back to its last accepted
                // value. The setProgress call fires this method again with progress equal to
                // outerProgress, so the nested check ends that second pass without another reset.
                if (activity.busy) {
                    if (progress != outerProgress) {
                        seekBar.setProgress(outerProgress);
                    }
                } else {

                    float value;
                    // Piecewise mapping. The first half of the slider covers 0 to 1.5, and the
                    // second half covers 1.5 to maxSpace / 2. With maxSpace 80, progress = 25 gives 0.75
                    // and progress = 75 gives 1.5 + 0.5 * 38.5 = 20.75.
                    if (progress > 50) {
                        value = 1.5f + (progress - 50) / 50.0f * (maxSpace / 2 - 1.5f);
                    } else {
                        value = progress / 50.0f * 1.5f;
                    }

                    // Only the outer slider follows its setter with copyOuter_space.
                    ImageContainer.getInstance().setOuter_space(value);

                    ImageContainer.getInstance().copyOuter_space();
                    // Recorded only for accepted changes, so a later busy reset returns the bar to
                    // this position.
                    outerProgress = progress;

                    if (!spaceLocked && !isLayoutMode && !isFixedGrid) {

                        outerSpace = value;
                    }
                    // redraw(1) runs on every drag step. redraw(2) runs once when the drag ends, and at
                    // a step with no finger on the bar (keys, accessibility), which has no drag end.
                    if (activity.photoView != null) {
                        activity.photoView.redraw(seekBar.isPressed() ? 1 : 2);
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

                // Marks the border as changed by the user. The restore button sets this flag back
                // to false.
                ImageContainer.getInstance().setBorderChanged(true);

                // Saves the kept value. It is skipped while outerSpace is still -22, which is
                // always the case when one of the flags blocked keeping it.
                saveSpace(EditorConfig.getOuterSpaceTag(), outerSpace);

                if (activity != null && activity.photoView != null)
                    activity.photoView.redraw(2);
            }
        });

        // When spacing is locked or the grid is fixed, the inner slider is hidden and gets no
        // listener, but syncSeekBars has already positioned its bar.
        if (spaceLocked || isFixedGrid) {
            rootView.findViewById(R.id.inner_border_layout).setVisibility(View.GONE);
        } else {
            innerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    seekTip.setText(progress + "");
                    if (activity.busy) {
                        if (progress != innerProgress) {
                            seekBar.setProgress(innerProgress);
                        }
                    } else {
                        float value;
                        // Same piecewise mapping as the outer slider. With maxSpace 60, progress =
                        // 100 gives 1.5 + 1 * 28.5 = 30.
                        if (progress > 50) {
                            value = 1.5f + (progress - 50) / 50.0f * (maxSpace / 2 - 1.5f);
                        } else {
                            value = progress / 50.0f * 1.5f;
                        }

                        // progress is never negative, so this only guards the value at the 0 boundary.
                        if (value <= 0) {
                            value = 0;
                        }

                        ImageContainer.getInstance().setInner_space(value);
                        innerProgress = progress;

                        if (!spaceLocked && !isLayoutMode && !isFixedGrid) {
                            innerSpace = value;
                        }
                        if (activity.photoView != null)
                            activity.photoView.redraw(seekBar.isPressed() ? 1 : 2); // no finger on the bar: no drag end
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

                    saveSpace(EditorConfig.getInnerSpaceTag(), innerSpace);

                    if (activity != null && activity.photoView != null)
                        activity.photoView.redraw(2);
                }
            });
        }

        // The corner slider is hidden in video grid mode, and also when a fixed grid has locked
        // spacing.
        if ((isFixedGrid && spaceLocked) || ImageContainer.getInstance().isVideoGridMode()) {
            rootView.findViewById(R.id.corner_layout).setVisibility(View.GONE);
        } else {
            cornerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    seekTip.setText(progress + "");
                    if (activity.busy) {
                        if (progress != cornerProgress) {
                            seekBar.setProgress(cornerProgress);
                        }
                    } else {

                        // The radius limit scales with the shorter side of the anchor view. For a
                        // 1000x800 anchor and getMinPrecent() of 10, maxRadius is 80, and progress = 50
                        // gives 50 / 100 * 40 = 20.
                        if (activity.photoView == null || activity.photoView.anchorView == null) {
                            return;
                        }
                        int anchorWidth = activity.photoView.anchorView.getLayoutParams().width;
                        int anchorHeight = activity.photoView.anchorView.getLayoutParams().height;

                        // viewSize is the shorter of the anchor's two layout sides.
                        float viewSize = anchorWidth > anchorHeight ? anchorHeight : anchorWidth;

                        float value = 0.0f;
                        float maxRadius = viewSize * ImageContainer.getInstance().getMinPrecent() / 100.0f;

                        // In mode 6 the radius is the raw progress from 0 to 100, not scaled by
                        // maxRadius, and value stays 0.
                        if (EditorConfig.editMode == 6) {
                            ImageContainer.getInstance().setCorner_radious(progress);
                        } else {
                            value = progress / 100.0f * (maxRadius / 2);

                            ImageContainer.getInstance().setCorner_radious(value);
                        }
                        // Each accepted change also passes the shorter side to BitmapLoader as the
                        // grid side.
                        BitmapLoader.getInstance().setGridSide((int) viewSize);

                        cornerProgress = progress;

                        if (!spaceLocked && !isLayoutMode && !isFixedGrid) {
                            cornerRadius = value;
                        }
                        if (activity.photoView != null)
                            activity.photoView.redraw(seekBar.isPressed() ? 1 : 2);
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

                    // The radius uses a literal key, the same one syncSeekBars and restoreDefaults
                    // write.
                    saveSpace("CORNER_RADIOUS", cornerRadius);

                    if (activity != null && activity.photoView != null)
                        activity.photoView.redraw(2);
                }
            });
        }

        // Modes 4 and 6 hide the frame switch button.
        if (EditorConfig.editMode == 4 ||
                EditorConfig.editMode == 6) {
            rootView.findViewById(R.id.frame_switch_layout).setVisibility(View.GONE);
        }

        final TextView restoreButton = rootView.findViewById(R.id.btn_restore);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ignored while the activity is busy, as the sliders are.
                if (activity.busy)
                    return;

                // The changed flag is cleared before the values are reset.
                ImageContainer.getInstance().setBorderChanged(false);

                restoreDefaults();
            }
        });

        TextView frameSwitchBtn = rootView.findViewById(R.id.frame_switch_btn);

        // Converts dp to pixels. With density 2, a padding of -30 dp becomes -60 px.
        final float scale = activity.getResources().getDisplayMetrics().density;

        // In mode 0 without a fixed grid, the frame switch button's padding is adjusted. In modes
        // 5, 9 and 10 with a fixed grid, the button's padding is cleared and the outer slider's
        // margins are set.
        switch (EditorConfig.editMode) {
            case 0: {
                if (!isFixedGrid) {

                    if (ImageContainer.getInstance().isVideoGridMode()) {
                        frameSwitchBtn.setCompoundDrawablePadding((int) (-10 * scale));
                        frameSwitchBtn.setPadding(0, (int) (20 * scale), 0, 0);
                    } else {
                        frameSwitchBtn.setCompoundDrawablePadding((int) (-30 * scale));
                        frameSwitchBtn.setPadding(0, (int) (30 * scale), 0, 0);
                    }

                }
            }
            break;

            case 5:
            case 9:
            case 10:
                if (isFixedGrid) {
                    frameSwitchBtn.setCompoundDrawablePadding(0);
                    frameSwitchBtn.setPadding(0, 0, 0, 0);

                    ViewGroup outerLayout = rootView.findViewById(R.id.outer_border_layout);
                    // The cast assumes outer_border_layout sits in a LinearLayout, or a
                    // ClassCastException is thrown.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) outerLayout.getLayoutParams();
                    params.setMargins((int) (10 * scale), (int) (15 * scale), (int) (5 * scale), (int) (15 * scale));

                    outerLayout.setLayoutParams(params);
                }

                break;
        }

        frameSwitchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the pattern index to 0, opens the background list in the popup container
                // and hides the restore button.
                ImageContainer.getInstance().setPattenIndex(0);

                FragmentBgListSub fragment = new FragmentBgListSub();
                activity.showFragment(R.id.fragment_popup, fragment, "FragmentBgListSub");

                restoreButton.setVisibility(View.GONE);
            }
        });

        return rootView;
    }

    /**
     * Thumbnail drawables in display order. The index in this array is the frame style passed to
     * photoView.setFrame, and each drawable ID also serves as the view ID of its thumbnail item.
     */
    public final int[] frameResIds = {
            R.drawable.photo_i_1_redrob_gb,
            R.drawable.photo_i_2_redrob_gb,
            R.drawable.photo_i_3_redrob_gb,
            R.drawable.photo_i_9_redrob_gb,
            R.drawable.photo_i_8_redrob_gb,
            R.drawable.photo_i_01_redrob_gb,
            R.drawable.photo_i_4_redrob_gb,
            R.drawable.photo_i_5_redrob_gb,
            R.drawable.photo_i_6_redrob_gb,
            R.drawable.photo_i_7_redrob_gb
    };
    /**
     * View ID, which equals the drawable ID, of the marked thumbnail, or null while none is
     * marked.
     */
    private Integer selectedFrameId = null;

    /**
     * Inflates one thumbnail per entry of frameResIds into frame_thumb_panel, sizes each to the
     * thumbnail dimension, and keeps at most one item showing the gridselected mark.
     */
    private void loadFrameThumbs(View frameLayout) {
        final ViewGroup thumbLayout = frameLayout.findViewById(R.id.frame_thumb_panel);
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        int frameSize = (int) getResources().getDimension(R.dimen.photo_meti_gb_lianbmuht_dirg);

        ImageView thumbView;

        int count = frameResIds.length;

        for (int i = 0; i < count; i++) {
            final int resId = frameResIds[i];
            final View item = inflater.inflate(R.layout.photo_meti_gb_lianbmuht, null);
            item.setLayoutParams(new ViewGroup.LayoutParams(frameSize, frameSize));

            // Using the drawable ID as the view ID lets the click handler find the previously
            // marked item with findViewById.
            item.setId(resId);
            thumbView = item.findViewById(R.id.bgthumb);
            Drawable drawable = activity.getResources().getDrawable(resId);
            thumbView.setImageDrawable(drawable);

            // The tag holds the array index, which becomes the frame style on click.
            thumbView.setTag(i);
            // Index 0 is not marked here even when it is the current style.
            if (i != 0 && activity.photoView != null && i == activity.photoView.frameStyle) { // the frame kept (the screen turned, the panel opened again) stays marked
                item.findViewById(R.id.gridselected).setVisibility(View.VISIBLE);
                selectedFrameId = resId;
            }
            thumbView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity.busy) {
                        return;
                    }
                    // The old mark is cleared first so that only one item shows gridselected.
                    if (selectedFrameId != null)
                        thumbLayout.findViewById(selectedFrameId).findViewById(R.id.gridselected).setVisibility(View.GONE);
                    item.findViewById(R.id.gridselected).setVisibility(View.VISIBLE);

                    selectedFrameId = resId;
                    // Passes the index stored in the tag as the new frame style.
                    activity.photoView.setFrame((int) v.getTag());
                }
            });
            thumbLayout.addView(item);
        }
    }

    /**
     * True only in edit mode 5 with grid mode 1.
     */
    private boolean isSingleGridMode() {
        return EditorConfig.editMode == 5 && ImageContainer.getInstance().getGridMode() == 1;
    }

    /**
     * Clamps both container spacings to maxSpace / 2 and then inverts the slider mapping. With
     * maxSpace 80, an outer value of 0.75 gives round(0.75 / 1.5 * 50) = 25, and 20.75 gives
     * round(19.25 / 38.5 * 50 + 50) = 75. Once listeners are attached, each setProgress that moves
     * a bar fires onProgressChanged, which writes the mapped value back and redraws.
     */
    private void syncSeekBars(SeekBar outerSeekBar, SeekBar innerSeekBar, SeekBar cornerSeekBar) {
        if (outerSeekBar != null && innerSeekBar != null) {
            if (ImageContainer.getInstance().getOuter_space() > maxSpace / 2) {
                ImageContainer.getInstance().setOuter_space(maxSpace / 2);
            }

            if (ImageContainer.getInstance().getInner_space() > maxSpace / 2) {
                ImageContainer.getInstance().setInner_space(maxSpace / 2);
            }

            if (ImageContainer.getInstance().getOuter_space() <= 1.5f) {
                outerSeekBar.setProgress(Math.round(ImageContainer.getInstance().getOuter_space() / 1.5f * 50));
            } else {
                outerSeekBar.setProgress(Math.round((ImageContainer.getInstance().getOuter_space() - 1.5f) / (maxSpace / 2 - 1.5f) * 50 + 50));
            }

            if (ImageContainer.getInstance().getInner_space() <= 1.5f) {
                innerSeekBar.setProgress(Math.round(ImageContainer.getInstance().getInner_space() / 1.5f * 50));
            } else {
                innerSeekBar.setProgress(Math.round((ImageContainer.getInstance().getInner_space() - 1.5f) / (maxSpace / 2 - 1.5f) * 50 + 50));
            }

            // Spacings are saved only when none of the three flags is set.
            if (!spaceLocked && !isLayoutMode && !isFixedGrid) {

                saveSpace(EditorConfig.getOuterSpaceTag(), ImageContainer.getInstance().getOuter_space());
                saveSpace(EditorConfig.getInnerSpaceTag(), ImageContainer.getInstance().getInner_space());
            }

            // Read back from the bars, because setProgress clamps to each bar's range.
            outerProgress = outerSeekBar.getProgress();
            innerProgress = innerSeekBar.getProgress();
        }

        // The corner slider needs the anchor view's layout size. It is skipped until photoView and
        // anchorView exist; EditorActivity.onCanvasLoaded refreshes the sliders then.
        if (cornerSeekBar != null && activity != null && activity.photoView != null && activity.photoView.anchorView != null) {
            int anchorWidth = activity.photoView.anchorView.getLayoutParams().width;
            int anchorHeight = activity.photoView.anchorView.getLayoutParams().height;

            float viewSize = anchorWidth > anchorHeight ? anchorHeight : anchorWidth;

            float maxRadius = viewSize * ImageContainer.getInstance().getMinPrecent() / 100.0f;
            int progress;
            if (EditorConfig.editMode == 6) {
                progress = (int) ImageContainer.getInstance().getCorner_radious();
            } else {
                // This inverts progress / 100 * (maxRadius / 2). With maxRadius 80, a radius of 20
                // gives 50. A radius above maxRadius / 2 is cut down to that value, and the
                // slider is set to 100.
                progress = Math.round(ImageContainer.getInstance().getCorner_radious() / maxRadius * 200);
                if (progress > 100) {
                    ImageContainer.getInstance().setCorner_radious(maxRadius / 2);
                    progress = 100;
                }
            }
            cornerSeekBar.setProgress(progress);

            // The corner radius is saved only in grid mode 0 outside layout mode.
            if (ImageContainer.getInstance().getGridMode() == 0 && !isLayoutMode) {
                saveSpace("CORNER_RADIOUS", ImageContainer.getInstance().getCorner_radious());
            }

            cornerProgress = cornerSeekBar.getProgress();
        }
    }

    /**
     * Resets spacing and radius according to edit mode. Fixed grids in modes 0 and 4 take
     * ImageContainer's saved values, and the other cases take mode defaults. Unlisted modes change
     * nothing, but the sliders are still resynced and the canvas redrawn.
     */
    private void restoreDefaults() {
        switch (EditorConfig.editMode) {
            case 0:
                if (isFixedGrid) {

                    ImageContainer.getInstance().setOuter_space(ImageContainer.getInstance().getOuter_spaceSaved());
                    ImageContainer.getInstance().setInner_space(ImageContainer.getInstance().getInner_spaceSaved());
                    ImageContainer.getInstance().setCorner_radious(ImageContainer.getInstance().getCorner_radiousSaved());

                } else {

                    // With a frame style other than 0, the outer spacing uses
                    // EditorConfig.getDefaultCornerValue() instead of the vertex default.
                    if (activity.photoView.frameStyle != 0) {
                        ImageContainer.getInstance().setOuter_space(EditorConfig.getDefaultCornerValue());
                    } else {
                        ImageContainer.getInstance().setOuter_space(EditorConfig.getVertexOuterSpace());
                    }

                    ImageContainer.getInstance().setInner_space(EditorConfig.getVertexInnerSpace());

                    ImageContainer.getInstance().setCorner_radious(0.0f);
                }

                if (!isSingleGridMode()) {
                    // The stored preferences are reset to fixed values of 0.64 for both spacings
                    // and 0 for the radius.
                    editor.putFloat(EditorConfig.getOuterSpaceTag(), 0.64f);
                    editor.putFloat(EditorConfig.getInnerSpaceTag(), 0.64f);
                    editor.putFloat("CORNER_RADIOUS", 0.0f);
                    editor.apply();
                }

                break;

            case 4:
                if (isFixedGrid) {

                    ImageContainer.getInstance().setOuter_space(ImageContainer.getInstance().getOuter_spaceSaved());
                    ImageContainer.getInstance().setInner_space(ImageContainer.getInstance().getInner_spaceSaved());
                    ImageContainer.getInstance().setCorner_radious(ImageContainer.getInstance().getCorner_radiousSaved());

                } else {
                    ImageContainer.getInstance().setOuter_space(0.0f);
                    ImageContainer.getInstance().setInner_space(0.0f);
                    ImageContainer.getInstance().setCorner_radious(0.0f);
                }


                break;

            case 5:
            case 6:
            case 9:
            case 10:
                // With frame style 0, only the outer spacing is set to 0 and the inner spacing
                // stays as it was.
                if (activity.photoView.frameStyle != 0) {
                    ImageContainer.getInstance().setOuter_space(1.45f);
                    ImageContainer.getInstance().setInner_space(0.64f);
                } else {
                    ImageContainer.getInstance().setOuter_space(0.0f);
                }
                ImageContainer.getInstance().setCorner_radious(0.0f);
                break;
        }

        // The resync comes before the redraw because its clamps can lower the values just set.
        refreshSeekBars();
        activity.photoView.redraw(2);
    }

    /**
     * Writes one float with apply(). A value of -22 means nothing was kept, so nothing is written.
     */
    private void saveSpace(String key, float space) {
        if (space == -22.0F) {
            return;
        }
        editor.putFloat(key, space).apply();
    }

    /**
     * Public entry for resyncing the sliders from ImageContainer after changes made elsewhere. It
     * does nothing before the view exists.
     */
    public void refreshSeekBars() {
        if (rootView == null) {
            return;
        }

        SeekBar outerSeekBar = rootView.findViewById(R.id.outer_seek_bar);
        SeekBar innerSeekBar = rootView.findViewById(R.id.inner_seek_bar);
        SeekBar cornerSeekBar = rootView.findViewById(R.id.corner_seek_bar);

        syncSeekBars(outerSeekBar, innerSeekBar, cornerSeekBar);
    }
}
