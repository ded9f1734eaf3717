/*
 * Records the editing state of the shared ImageContainer at one moment, then reports whether
 * anything has moved away from it. The record includes copies of every image's parameters, the
 * current watermark id and a combined spacing value. update captures the state, setState replaces
 * only the caller values, and reset zeroes everything. hasChanged compares the record with the
 * live container and AppPrefs and also runs a LayoutDiffer over the caller flags, so its answer
 * depends on the state of these shared singletons at call time.
 */
package com.bravonex.app.cloud.share.newshare;

import android.text.TextUtils;

import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.infoc.report.ShareReportFields;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ImageParams;
import com.bravonex.app.videogrid.VideoGridUtils;
import com.bravonex.baselib.prefs.AppPrefs;

import java.util.HashMap;

public class ShareStateTracker {

    protected int layoutIndex;
    protected int frameIndex;
    protected int bgIndex;
    protected long timestamp;
    protected boolean hasBg;
    protected int proportion;
    protected boolean isVideo;
    protected boolean picBorder;

    protected float cornerSpace;
    protected int padding;
    protected int watermarkId;
    /**
     * Keyed by image position. update overwrites keys but never removes them, so positions beyond
     * a shorter later list keep older copies until reset.
     */
    protected HashMap<Integer, ImageParams> imageMap = new HashMap<>();


    public ShareStateTracker() {
        update(0, 0, 0, 0, false, 0, 0, false);
    }


    public void update(int layoutIndex, int frameIndex, int bgIndex, long timestamp, boolean hasBg, int proportion, int padding, boolean videoGrid) {
        ImageContainer imageContainer = ImageContainer.getInstance();
        this.frameIndex = frameIndex;
        this.layoutIndex = layoutIndex;
        this.bgIndex = bgIndex;
        this.timestamp = timestamp;
        this.hasBg = hasBg;
        this.proportion = proportion;
        this.padding = padding;
        isVideo = videoGrid;
        picBorder = imageContainer.isPicBorder();
        // Combined spacing is corner radius plus shape index, plus inner space when the image
        // count is not 1. Example: radius 4, shape index 1, inner space 2 and three images give 7,
        // while a single image gives 5.
        cornerSpace = imageContainer.getCorner_radious() + imageContainer.getBgShapeIndex();

        // When the images are null the method stops here, so cornerSpace lacks inner space and
        // watermarkId and imageMap keep their earlier values.
        if (imageContainer == null || imageContainer.getImages() == null) {
            return;
        }
        if (imageContainer.getImages().length != 1)
            cornerSpace += imageContainer.getInner_space();
        watermarkId = AppPrefs.getInstance().getWatermarkId();


        boolean isEditFitImage = false;
        if (VideoGridUtils.isFitMode()) {
            isEditFitImage = true;
        }
        for (int i = 0; i < imageContainer.getImages().length; i++) {
            ImageParams image = imageContainer.getImages()[i].copy();
            // In fit mode every stored copy is marked as fit, whatever the container image holds.
            if (isEditFitImage)
                image.isFit = true;
            imageMap.put(i, image);
        }
    }

    public void reset() {
        layoutIndex = 0;
        frameIndex = 0;
        bgIndex = 0;
        timestamp = 0;
        hasBg = false;
        isVideo = false;
        picBorder = false;
        proportion = 0;
        padding = 0;
        cornerSpace = 0;
        watermarkId = 0;
        imageMap.clear();
    }

    /**
     * Replaces the caller values without touching the stored images, watermark, border flag or
     * spacing.
     */
    public void setState(int layoutIndex, int frameIndex, int bgIndex, long timestamp, boolean hasBg, int proportion, int padding, boolean isVideoGrid) {

        this.frameIndex = frameIndex;
        this.layoutIndex = layoutIndex;
        this.bgIndex = bgIndex;
        this.timestamp = timestamp;
        this.hasBg = hasBg;
        this.proportion = proportion;
        this.padding = padding;
        isVideo = isVideoGrid;
    }

    // Whether anything differs from the recorded state.
    public boolean hasChanged() {

        boolean changed = false;
        // Arguments go in by position. layoutIndex becomes the differ's frameIndex, frameIndex its
        // canvasWidth, bgIndex its imageCountIndex, hasBg its fromEditor, proportion its pageMode
        // and padding its layoutMode. So a nonzero proportion or padding sets bit 2, and hasBg
        // sets 0x20.
        LayoutDiffer layoutDiffer = new LayoutDiffer();
        layoutDiffer.update(layoutIndex, frameIndex, bgIndex, timestamp, hasBg, proportion, padding, isVideo);
        int result = computeFlags(layoutDiffer);

        ImageContainer imageContainer = ImageContainer.getInstance();
        // Any nonzero layout, frame or background index counts as a change on its own; for
        // example, frameIndex 1 makes hasChanged true.
        int stateChanged = layoutIndex + frameIndex + bgIndex;
        boolean imgChanged = false;
        boolean spaceChanged = false;

        if (imageContainer != null && imageContainer.getImages() != null) {
            if (imageContainer.getImages().length == 1) {
                spaceChanged = cornerSpace != imageContainer.getCorner_radious() + imageContainer.getBgShapeIndex();
            } else if (cornerSpace != imageContainer.getInner_space() + imageContainer.getCorner_radious() + imageContainer.getBgShapeIndex()) {
                spaceChanged = true;
            }
            for (int i = 0; i < imageContainer.getImages().length; i++) {
                // Stops at the first image that reports changes or differs from its stored copy.
                if (imageContainer.getImages()[i].hasChanges() || imageChanged(i, imageContainer.getImages()[i])) {
                    imgChanged = true;
                    break;
                }
            }
        }


        boolean watermarkChanged = hasWatermarkChanged();

        // The non-short-circuit | runs hasBorderChanged every time; result > 0 holds whenever any
        // bit is set, since computeDiff never sets the sign bit.
        changed = watermarkChanged | changed | result > 0 | imgChanged | (stateChanged > 0) | hasBorderChanged() | spaceChanged;

        return changed;
    }

    private int computeFlags(LayoutDiffer layoutDiffer) {
        // The differ is passed as its own other, so its field-against-field checks compare each
        // value with itself. Its bits come from the caller flags, its own modes and the live
        // container, with resolutionChange fixed at true.
        return layoutDiffer.computeDiff(
                EditorConfig.editMode,
                layoutDiffer,
                ShareReportFields.forceTimestamp,
                ShareReportFields.forceFromEditor,
                ShareReportFields.layoutMode != 0 || ShareReportFields.pageMode != 0,
                ShareReportFields.isVideoGridModeChanged(),
                ShareReportFields.isPageChanged(),
                ShareReportFields.isBgTypeChanged(),
                true,
                ShareReportFields.durationChanged,
                ShareReportFields.videoSplitChanged,
                ShareReportFields.shapeChanged,
                ShareReportFields.resolutionChangeCount > 0,
                ShareReportFields.actualDurationChanged
        );
    }

    protected boolean hasBorderChanged() {
        ImageContainer imageContainer = ImageContainer.getInstance();
        int change = 0;
        if (imageContainer != null)
            change = padding + proportion + imageContainer.getProportion();
        // The three values are summed, so padding 0, proportion 0 and a container proportion of 1
        // already return true; otherwise the border flag decides.
        return change > 0 || (picBorder != imageContainer.isPicBorder());
    }

    protected boolean hasWatermarkChanged() {
        return watermarkId != AppPrefs.getInstance().getWatermarkId();
    }

    protected boolean imageChanged(int position, ImageParams newImage) {
        boolean nameChange = false;
        boolean fitChange = false;
        if (imageMap.get(position) != null) {
            // Names are compared ignoring case, and only when both are non-empty. Fit state is
            // compared whenever a stored copy exists, and a position with no stored copy counts as
            // unchanged.
            if (!TextUtils.isEmpty(imageMap.get(position).name) && !TextUtils.isEmpty(newImage.name))
                nameChange = !imageMap.get(position).name.equalsIgnoreCase(newImage.name);
            fitChange = newImage.isFit != imageMap.get(position).isFit;
        }
        return fitChange || nameChange;
    }

}
