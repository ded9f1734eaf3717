/*
 * Records the layout and background settings of the shared ImageContainer together with
 * caller-supplied frame, size and mode values, then compares one record against another to build
 * an int bit mask of what changed. The constructor copies the container settings with every caller
 * value zeroed. update later replaces only the caller values and the background colour, so the
 * other fields keep what the container held at construction. computeDiff reads both records, the
 * edit mode and flags passed by the caller, and the live container images, so some bits reflect
 * current container state rather than a difference between the two records.
 */
package com.bravonex.app.cloud.share.newshare;

import android.graphics.Color;
import android.text.TextUtils;

import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ImageParams;

public class LayoutDiffer {

    /**
     * Defaults to 2; loadFromContainer overwrites it only when the container reports 1 or 2, so
     * any other container value leaves 2 in place.
     */
    private int gridMode = 2;
    private boolean noBg = false;
    private int bgColor = Color.WHITE;
    private String bgPath = null;
    private int bgPatternIndex0 = 0;
    private int bgPatternIndex1 = 0;
    /**
     * computeDiff calls equals on it, so it must stay non-null; the container value replaces this
     * default at construction.
     */
    private String layoutPackage = "DEFAULT_LAYOUT_PKG";
    private int proportion = 0;
    private int bgType = 0;
    private int frameIndex = 0;
    private int canvasWidth = 0;
    private int imageCountIndex = 0;
    private long timestamp = 0;
    private float outerSpace = 0;
    private float innerSpace = 0;
    private float cornerRadius = 0;
    private float bgShapeIndex = 0;
    private int imagesCount = 0;
    private boolean fromEditor = false;
    private int layoutMode = 0;
    private int pageMode = 0;
    private boolean picBorder = false;
    private boolean sequentialPlay = false;

    public LayoutDiffer() {
        loadFromContainer(0, 0, 0, 0, false, 0, 0);
    }

    /**
     * Overwrites only the caller-supplied fields and bgColor; proportion, background path and
     * pattern, spacing, layout package, bgType, picBorder and image count stay as read at
     * construction.
     */
    public void update(int frameIndex, int canvasWidth, int imageCountIndex, long timestamp, boolean fromEditor, int pageMode, int layoutMode, boolean sequentialPlay) {
        this.layoutMode = layoutMode;
        this.pageMode = pageMode;
        this.canvasWidth = canvasWidth;
        this.timestamp = timestamp;
        this.fromEditor = fromEditor;
        this.frameIndex = frameIndex;
        this.imageCountIndex = imageCountIndex;
        this.sequentialPlay = sequentialPlay;
        // Like loadFromContainer, edit mode 15 records black instead of the container colour.
        bgColor = EditorConfig.editMode == 15 ? Color.BLACK : ImageContainer.getInstance().getBgColor();
    }

    /**
     * Reads the container once; nothing else in this record re-reads these container-derived
     * values except bgColor in update.
     */
    private void loadFromContainer(int frameIndex, int canvasWidth, int imageCountIndex, long timestamp, boolean fromEditor, int pageMode, int layoutMode) {

        ImageContainer imageContainer = ImageContainer.getInstance();
        int containerGridMode = imageContainer.getGridMode();
        if (containerGridMode == 2 || containerGridMode == 1) {
            this.gridMode = containerGridMode;
        }
        this.pageMode = pageMode;
        this.layoutMode = layoutMode;
        this.proportion = imageContainer.getProportion();
        this.canvasWidth = canvasWidth;
        this.timestamp = timestamp;
        this.fromEditor = fromEditor;
        this.frameIndex = frameIndex;
        this.noBg = imageContainer.isNoBg();

        if(EditorConfig.editMode == 15) {
            this.bgColor = Color.BLACK;
        } else {
            this.bgColor = imageContainer.getBgColor();
        }

        this.bgPath = imageContainer.getBgPath();
        this.bgPatternIndex0 = imageContainer.getBgPattenIndex0();
        this.bgPatternIndex1 = imageContainer.getBgPattenIndex1();
        this.bgType = imageContainer.getBgType();
        this.layoutPackage = imageContainer.getLayoutPackageIndex();
        this.outerSpace = imageContainer.getOuter_space();
        this.innerSpace = imageContainer.getInner_space();
        this.cornerRadius = imageContainer.getCorner_radious();
        this.bgShapeIndex = imageContainer.getBgShapeIndex();
        this.picBorder = imageContainer.isPicBorder();
        this.imageCountIndex = imageCountIndex;
        this.imagesCount = imageContainer.getImagesCount();

    }

    // Returns a bit mask of the differences to the given state; edit modes 2 and 3 are never compared.
    public int computeDiff(int editMode, LayoutDiffer other, boolean forceTimestamp, boolean forceFromEditor, boolean forceLayout, boolean videoGridModeChange, boolean isPageChange, boolean bgTypeChange,
                           boolean resolutionChange, boolean durationChange, boolean videoSplitChange, boolean shapeChange, boolean forceResolutionChange, boolean isActualDurationChange) {
        int result = 0;

        // A null other also returns 0, so a caller cannot tell a missing record from no change.
        if (other == null || editMode == 2
                || editMode == 3) {
            return 0;
        }

        // Bit 1 applies only to edit modes 5, 10 and 15. With resolutionChange it follows
        // videoGridModeChange; otherwise it is set when the other record is in grid mode 1.
        // Example: editMode 10, resolutionChange false and other.gridMode 1 give bit 1, while
        // editMode 1 never sets it.
        if (resolutionChange
                ? ((editMode == 5
                || editMode == 10
                || editMode == 15) && videoGridModeChange)
                : ((editMode == 5
                || editMode == 10
                || editMode == 15) && other.gridMode == 1)) {
            result |= 1;
        }


        // Depends on this record's own modes or forceLayout, without looking at other.
        if (layoutMode != 0 || pageMode != 0 || forceLayout) {
            result |= 2;
        }

        // In edit modes 5 and 10 the proportion is compared only on a page change; every other
        // mode always compares it.
        if (((editMode == 5 || editMode == 10) && isPageChange)
                || (editMode != 5 && editMode != 10)) {
            if (proportion != other.proportion)
                result |= 4;
        }

        if (canvasWidth != other.canvasWidth) {
            result |= 8;
        }

        // forceTimestamp sets 0x10 even when both timestamps match.
        if (timestamp != other.timestamp || forceTimestamp){
            result |= 0x10;
        }

        // Depends only on this record's fromEditor flag or the forced flag, not on other.
        if (fromEditor || forceFromEditor) {
            result |= 0x20;
        }

        if (frameIndex != other.frameIndex) {
            result |= 0x40;
        }

        // Null-safe path check: null against a non-null path sets the bit, two nulls do not, and
        // otherwise String.equals decides.
        if (noBg != other.noBg ||
                bgColor != other.bgColor
                || bgPatternIndex0 != other.bgPatternIndex0
                || bgPatternIndex1 != other.bgPatternIndex1
                || (bgPath == null && bgPath != other.bgPath)
                || (bgPath != null && !bgPath.equals(other.bgPath))) {
            result |= 0x80;
        }

        // Bit 0x100 marks the other record showing a background of type 2; under resolutionChange
        // it also needs bgTypeChange.
        if (resolutionChange) {
            if (!other.noBg && other.bgType == 2 && bgTypeChange)
                result |= 0x100;
        } else {
            if (!other.noBg && other.bgType == 2) {
                result |= 0x100;
            }
        }

        // The image checks below read the live container rather than either record, so they set
        // bits whenever the current images qualify, even if the two records agree.
        ImageParams[] images = ImageContainer.getInstance().getImages();
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                if (!TextUtils.isEmpty(images[i].getSourceName())) {
                    result |= 0x400;
                    break;
                }
            }
        }

        if (!layoutPackage.equals(other.layoutPackage)) {
            result |= 0x800;
        }

        // Edit mode 1 compares only picBorder; every other mode compares shape index, outer and
        // inner spacing and corner radius with exact float equality.
        if (editMode == 1 ? (picBorder != other.picBorder)
                : (bgShapeIndex != other.bgShapeIndex
                || outerSpace != other.outerSpace
                || innerSpace != other.innerSpace
                || cornerRadius != other.cornerRadius)) {
            result |= 0x1000;
        }

        if (imageCountIndex != other.imageCountIndex) {
            result |= 0x2000;
        }

        if (imagesCount != other.imagesCount) {
            result |= 0x4000;
        }

        if(images != null) {
            for (int i = 0; i < images.length; i++) {
                if(!TextUtils.isEmpty(images[i].getAlias())) {
                    result |= 0x20000;
                    break;
                }
            }
        }

        if(ImageContainer.getInstance().isVideoGridMode() &&
                ImageContainer.getInstance().getVideoMusicPath() != null) {
            result |= 0x40000;
        }

        if(images != null) {
            for (int i = 0; i < images.length; i++) {
                if (images[i].hasExtra() && images[i].adjustment.modified) {
                    result |= 0x80000;
                    break;
                }
            }
        }

        if(images != null) {
            for (int i = 0; i < images.length; i++) {
                // The spacing condition does not depend on i, so the bit is set as soon as one
                // initialized image exists while the container has positive up or down space.
                if (images[i].initialized && (ImageContainer.getInstance().getDown_space()> 0 || ImageContainer.getInstance().getUp_space()> 0)) {
                    result |= 0x200000;
                    break;
                }
            }
        }

        if(ImageContainer.getInstance().isVideoGridMode() &&
                ImageContainer.getInstance().getVideoGridSequentialPlay()) {
            result |= 0x400000;
        }

        // Reads only the other record's sequentialPlay flag.
        if(other.sequentialPlay) {
            result |= 0x800000;
        }

        // In edit mode 15 each image sets one of two bits: 0x2000000 if visible, 0x1000000 if
        // hidden. A mix of visible and hidden images sets both bits, and an empty array sets
        // neither.
        if(editMode == 15 && images != null) {
            for (int i = 0; i < images.length; i++) {
                if (images[i].visible) {

                    result |= 0x2000000;
                } else {

                    result |= 0x1000000;
                }
            }
        }

        // The remaining bits copy caller flags directly, with no comparison.
        if(durationChange) {
            result |= 0x100000;
        }

        if(videoSplitChange) {
            result |= 0x4000000;
        }

        if(shapeChange) {
            result |= 0x8000000;
        }

        if(forceResolutionChange) {
            result |= 0x10000000;
        }

        if(isActualDurationChange) {
            result |= 0x20000000;
        }

        return result;
    }

}
