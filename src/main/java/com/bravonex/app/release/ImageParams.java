/*
 * Holds the editing state of one image: its transform (angle, mirror factors, offsets, scale and
 * zoom status), crop and filter settings, output quality, fit ratios and several name fields. The
 * constructor starts from an identity transform. copy builds a fresh default instance and copies a
 * subset of fields onto it, while reset, resetTransform, resetOffsetScale, clearAll and
 * resetParams each clear a different slice of the state. Names are resolved by priority in
 * getDisplayName and getName, and the name setters keep overrideTitle in step through
 * updateOverride.
 */
package com.bravonex.app.release;

import android.text.TextUtils;

import com.bravonex.baselib.common.Pair;
import com.bravonex.imagelib.core.state.FilterState;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

import java.util.List;

public class ImageParams {

    public int index;
    public String name;
    public String path;
    public String uri;
    /**
     * Serializers that honor the transient modifier skip this field and the other transient
     * fields.
     */
    public transient ShapePath state;
    public boolean dirty;
    public int position;
    public boolean visible;
    public boolean initialized;

    /**
     * These three defaults and quality are written again as literals in clearAll and resetParams,
     * so changing a default means changing it in all three places.
     */
    public float ratioX = 87.5f;
    public float ratioY = 51.875f;
    public float fitScale = 77.77f;
    public boolean isFit = false;

    int zoomStatus;

    public int quality = 80;

    public CropResult adjustment;

    private String userLabel;
    public boolean selected = false;
    private String originalName;
    private String displayLabel;
    private String extraName;

    public int colorIndex;
    public int flipMode;
    public boolean enhanced;
    public boolean locked;
    public boolean hidden;
    public boolean favorite;
    private String sourceName;
    private String tag;
    private String overrideTitle;
    private transient Pair<String, List<Doodle>> groupCache;
    public boolean marked;
    public String caption;
    public FilterState cropParams;
    public boolean enabled;
    public transient FilterGroupInfo currentGroup;
    public transient FilterGroupInfo filterGroup;
    public transient FilterState colorParams;
    public transient IFilterInfo filterInfo;

    /**
     * This delegates to copy without calling Object.clone, so it works even though the class is
     * not Cloneable and never actually throws.
     */
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * A value of 1 means unflipped, and hasChanges counts any other value as a change.
     */
    int mirrorH;
    int mirrorV;

    public boolean transformed;
    // size of the cell the photo fills, in view pixels
    public int frameWidth, frameHeight;

    int angle;
    int order;
    float offsetX;
    float offsetY;
    float scale;
    public boolean mirrored;
    /** A video clip (by its file extension), not a photo. */
    public boolean isVideo;
    private boolean applied;

    public ImageParams(String name) {
        this.name = name;
        // This is derived from the name once, and copy overwrites it with the source object's
        // value.
        isVideo = BitmapLoader.isVideo(name);

        userLabel = null;
        sourceName = null;
        extraName = null;
        tag = null;

        caption = null;
        overrideTitle = null;
        groupCache = null;

        angle = 0;
        // flip
        mirrorH = 1;
        mirrorV = 1;

        offsetX = 0.0f;
        offsetY = 0.0f;
        scale = 1.0f;
        zoomStatus = 0;

        mirrored = true;

        // cropParams is never null after construction, but copy still checks it because the field
        // is public and can be set to null.
        cropParams = new FilterState();

        index = 0;

        applied = false;
        marked = false;
    }

    public ImageParams() {
        this("");
    }

    /**
     * Fields not copied here, such as quality, ratioX, ratioY, fitScale, position, frameWidth,
     * frameHeight, filterGroup and colorParams, keep the default constructor's values rather than
     * this object's.
     */
    public ImageParams copy() {
        ImageParams param = new ImageParams();

        param.originalName = originalName;
        param.name = name;
        param.path = path;
        param.isVideo = isVideo;
        param.userLabel = userLabel;
        param.extraName = extraName;
        param.tag = tag;
        param.displayLabel = displayLabel;
        param.sourceName = sourceName;
        param.caption = caption;

        param.angle = angle;
        param.mirrorH = mirrorH;
        param.mirrorV = mirrorV;

        param.offsetX = offsetX;
        param.offsetY = offsetY;
        param.scale = scale;

        param.mirrored = mirrored;

        // state, adjustment, currentGroup and groupCache are shared references, so a change made
        // through the copy is seen by the original; for example, adjustment.reset() on the copy
        // resets both.
        param.state = state;


        param.zoomStatus = zoomStatus;
        param.transformed = transformed;
        param.isFit = isFit;

        if (cropParams != null) {
            // cropParams is the only field rebuilt as a new object, so crop edits on the copy
            // leave the original's crop unchanged.
            param.cropParams = new FilterState(cropParams.type, cropParams.id, cropParams.value,
                    cropParams.level, cropParams.extra);

        }

        param.currentGroup = currentGroup;

        param.dirty = dirty;
        param.colorIndex = colorIndex;
        param.flipMode = flipMode;

        param.enhanced = enhanced;
        param.locked = locked;
        param.hidden = hidden;
        param.favorite = favorite;

        param.groupCache = groupCache;
        param.overrideTitle = overrideTitle;

        param.adjustment = adjustment;
        param.index = index;

        param.applied = applied;

        param.uri = uri;
        param.marked = marked;

        return param;
    }

    /**
     * Restores the identity transform including the mirror factors, clears isFit and resets the
     * adjustment, while names and crop settings are kept.
     */
    public void reset() {
        angle = 0;

        // flip
        mirrorH = 1;
        mirrorV = 1;

        offsetX = 0.0f;
        offsetY = 0.0f;
        scale = 1.0f;
        zoomStatus = 0;

        isFit = false;

        if (adjustment != null) {
            adjustment.reset();
        }
    }

    /**
     * Does the same as reset but keeps the mirror factors and the adjustment.
     */
    public void resetTransform() {
        angle = 0;

        offsetX = 0.0f;
        offsetY = 0.0f;
        scale = 1.0f;
        zoomStatus = 0;

        isFit = false;
    }

    /**
     * Keeps angle and isFit, and returns only pan and zoom to neutral.
     */
    public void resetOffsetScale() {
        offsetX = 0.0f;
        offsetY = 0.0f;
        scale = 1.0f;
        zoomStatus = 0;
    }

    /**
     * Clears the transform, the names and the output settings, but leaves isFit, adjustment,
     * filterGroup and colorParams as they are.
     */
    public void clearAll() {
        angle = 0;
        // flip
        mirrorH = 1;
        mirrorV = 1;

        offsetX = 0.0f;
        offsetY = 0.0f;
        scale = 1.0f;
        zoomStatus = 0;

        originalName = null;
        userLabel = null;
        displayLabel = null;
        sourceName = null;
        extraName = null;
        tag = null;
        overrideTitle = null;
        caption = null;

        currentGroup = null;
        quality = 80;
        ratioX = 87.5f;
        ratioY = 51.875f;
        fitScale = 77.77f;
        cropParams = new FilterState();
        index = 0;

    }

    /**
     * Resets only the output and filter state, and the transform stays as it is.
     */
    public void resetParams() {
        currentGroup = null;
        quality = 80;
        ratioX = 87.5f;
        ratioY = 51.875f;
        fitScale = 77.77f;
        cropParams = new FilterState();

        filterGroup = null;
        colorParams = null;
    }

    /**
     * overrideTitle wins whenever it is non-null, even when empty, while userLabel needs actual
     * text. For example, an empty overrideTitle yields "" even if userLabel is "Trip".
     */
    public String getDisplayName() {
        if (overrideTitle != null) {
            return overrideTitle;
        }
        if (!TextUtils.isEmpty(userLabel)) {
            return userLabel;
        }
        return getName();
    }

    /**
     * Returns the first non-empty value among displayLabel, sourceName, originalName and name, or
     * "" when all are empty. extraName and tag are never used here.
     */
    public String getName() {
        if (!TextUtils.isEmpty(displayLabel)) {
            return displayLabel;
        }
        if (!TextUtils.isEmpty(sourceName)) {
            return sourceName;
        }
        if (!TextUtils.isEmpty(originalName)) {
            return originalName;
        }
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return "";
    }

    /**
     * This ignores name and overrideTitle but counts extraName, so an image whose only name is its
     * file name gives false.
     */
    public boolean hasName() {
        return !TextUtils.isEmpty(sourceName) || !TextUtils.isEmpty(userLabel)
                || !TextUtils.isEmpty(originalName) || !TextUtils.isEmpty(displayLabel)
                || !TextUtils.isEmpty(extraName);
    }

    /**
     * overrideTitle and caption survive this call, so getDisplayName can still return an old
     * title.
     */
    public void clearNames() {
        userLabel = null;
        sourceName = null;
        originalName = null;
        displayLabel = null;
        extraName = null;
        tag = null;
    }

    public boolean hasCustomName() {
        return !TextUtils.isEmpty(userLabel);
    }

    public String getCustomName() {
        return userLabel;
    }

    public void setCustomName(String userLabel) {
        // updateOverride runs before the assignment so it can compare against the old label.
        updateOverride(this.userLabel, userLabel);
        this.userLabel = userLabel;
    }

    public String getSecondaryName() {
        return displayLabel;
    }

    public void setSecondaryName(String secondaryName) {
        updateOverride(displayLabel, secondaryName);
        displayLabel = secondaryName;
        // setAlias ignores empty values, so clearing the secondary name keeps the old alias.
        setAlias(secondaryName);
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getAlias() {
        return tag;
    }

    public void setAlias(String alias) {
        if (!TextUtils.isEmpty(alias)) {
            tag = alias;
        }
    }

    /**
     * Any non-null value, even an empty one, becomes the override. A null clears the override only
     * if the override still equals the value being replaced. For example, setCustomName("A") sets
     * the override to "A" and setSecondaryName("B") sets it to "B". A later setCustomName(null)
     * finds that "B" differs from "A" and leaves "B".
     */
    private void updateOverride(String previous, String current) {
        if (current == null) {
            if (!TextUtils.isEmpty(overrideTitle) && overrideTitle.equals(previous)) {
                overrideTitle = null;
            }
        } else {
            overrideTitle = current;
        }
    }

    /**
     * Only the transform fields count here; changes to isFit, crop, filters or the adjustment do
     * not.
     */
    public boolean hasChanges() {
        return angle != 0 || offsetX != 0.0f || offsetY != 0.0f
                || scale != 1.0f || mirrorH != 1 || mirrorV != 1
                || zoomStatus != 0;
    }

    public boolean hasExtra() {
        return adjustment != null;
    }

    /**
     * angle is omitted, so two states that differ only in rotation print the same.
     */
    public String toString() {
        return "Image{mirror=" + mirrorH + ", vmirror=" + mirrorV + ", offsetX=" + offsetX
                + ", offsetY=" + offsetY + ", scale=" + scale + ", zoom_status=" + zoomStatus
                + ", isfit=" + isFit + "}";
    }
}
