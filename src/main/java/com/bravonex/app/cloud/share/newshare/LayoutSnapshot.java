/*
 * Snapshots the shared ImageContainer's layout and background settings together with
 * caller-supplied frame, size and mode values; compareTo turns the differences between two
 * snapshots into an int bit mask. The constructor reads the container with caller values zeroed.
 * update then replaces only the caller values, leaving the container-derived fields as captured at
 * construction. Some bits come from the live container at comparison time rather than from either
 * snapshot, and several bit positions are the same as LayoutDiffer's for the same settings.
 */
package com.bravonex.app.cloud.share.newshare;

import android.graphics.Color;
import android.text.TextUtils;

import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ImageParams;

public class LayoutSnapshot {

    /**
     * Defaults to 2 and keeps it unless the container reports 1 or 2.
     */
    private int gridMode = 2;
    private boolean noBg = false;
    private int bgColor = Color.WHITE;
    private String bgPath = null;
    private int bgPatternIndex0 = 0;
    private int bgPatternIndex1 = 0;
    private String layoutPackage = "DEFAULT_LAYOUT_PKG";
    private int proportion = 0;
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

    public LayoutSnapshot() {
        loadFromContainer(0, 0, 0, 0, false, 0, 0);
    }

    /**
     * Unlike LayoutDiffer.update, the background colour is not refreshed here, so every
     * container-derived field stays as captured at construction.
     */
    public void update(int frameIndex, int canvasWidth, int imageCountIndex, long timestamp, boolean fromEditor, int pageMode, int layoutMode) {
        this.layoutMode = layoutMode;
        this.pageMode = pageMode;
        this.canvasWidth = canvasWidth;
        this.timestamp = timestamp;
        this.fromEditor = fromEditor;
        this.frameIndex = frameIndex;
        this.imageCountIndex = imageCountIndex;

    }

    /**
     * Takes the container colour in every edit mode; there is no black override here.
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
        this.frameIndex = frameIndex;
        this.canvasWidth = canvasWidth;
        this.timestamp = timestamp;
        this.fromEditor = fromEditor;
        this.noBg = imageContainer.isNoBg();
        this.bgColor = imageContainer.getBgColor();
        this.bgPath = imageContainer.getBgPath();
        this.bgPatternIndex0 = imageContainer.getBgPattenIndex0();
        this.bgPatternIndex1 = imageContainer.getBgPattenIndex1();
        this.layoutPackage = imageContainer.getLayoutPackageIndex();
        this.outerSpace = imageContainer.getOuter_space();
        this.innerSpace = imageContainer.getInner_space();
        this.cornerRadius = imageContainer.getCorner_radious();
        this.bgShapeIndex = imageContainer.getBgShapeIndex();
        this.imageCountIndex = imageCountIndex;
        this.imagesCount = imageContainer.getImagesCount();

    }

    // Returns a bit mask of the differences to the given snapshot and of the current container state.
    public int compareTo(LayoutSnapshot other) {
        // other must be non-null; there is no guard, so the first field access throws otherwise.
        int result = 0;
        // Grid mode is compared directly, in every case.
        if (gridMode != other.gridMode) {
            result |= 1;
        }
        // Depends only on this snapshot's own modes.
        if (layoutMode != 0 || pageMode != 0) {
            result |= 2;
        }
        if (proportion != other.proportion)
            result |= 4;
        if (canvasWidth != other.canvasWidth)
            result |= 8;
        if (timestamp != other.timestamp)
            result |= 0x10;
        // Depends only on this snapshot's flag.
        if (fromEditor) {
            result |= 0x20;
        }

        if (frameIndex != other.frameIndex) {
            result |= 0x40;
        }
        // Two null paths match; null against a path sets the bit; otherwise equals decides.
        if (noBg != other.noBg
                || bgColor != other.bgColor
                || bgPatternIndex0 != other.bgPatternIndex0
                || bgPatternIndex1 != other.bgPatternIndex1
                || (bgPath == null && bgPath != other.bgPath)
                || (bgPath != null && !bgPath.equals(other.bgPath))) {
            result |= 0x80;
        }

        // Read from the live container at comparison time, so a background of type 2 sets 0x100
        // even when both snapshots agree.
        if (ImageContainer.getInstance().getBgType() == 2) {
            result |= 0x100;
        }

        // The source-name and alias checks also read the live container: one non-empty value among
        // the images is enough, and a null array sets neither bit.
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
        // Exact float equality, so any tiny difference in spacing or radius sets 0x1000.
        if (bgShapeIndex != other.bgShapeIndex
                || outerSpace != other.outerSpace
                || innerSpace != other.innerSpace
                || cornerRadius != other.cornerRadius) {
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

        return result;
    }

}
