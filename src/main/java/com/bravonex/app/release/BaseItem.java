/*
 * Holds the transform and state shared by every canvas item, plus a default chain of overridable
 * steps. refresh, updateControlPoints and updateMatrix all end in updateTransform, which maps
 * srcPoints through the matrix into dstPoints. contains and the button-position methods read those
 * mapped corners, so they reflect only the last time that chain ran. Translation, scale and
 * rotation are plain fields that the gesture methods adjust; nothing here rebuilds the matrix from
 * them, so the matrix changes only through setMatrix or through the object getMatrix returns. Many
 * getter and setter pairs are aliases over one field, so writing through one name changes what the
 * others read.
 */
package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;

/**
 * An item drawn on the PhotoView canvas (sticker, text, photo, grid cell, watermark). It holds the
 * item's transform: the bitmap-space control points (srcPoints) and their canvas-space images
 * (dstPoints, 18 values: top-left, top-middle, top-right, right-middle, bottom-right,
 * bottom-middle, bottom-left, left-middle, centre), scale, rotation, translation and offset.
 * Subclasses and callers reach the same state under a few names; the aliases below point at one
 * field each, and the overridable steps call one another so either name of an override is used.
 */
public abstract class BaseItem {

    private Context context;
    /**
     * Maps bitmap space to canvas space; setMatrix replaces the reference, so a caller still
     * holding an earlier getMatrix result keeps the old object.
     */
    private Matrix matrix = new Matrix();
    /**
     * Final, so getTempMatrix hands out the same object for the item's whole life.
     */
    private final Matrix tempMatrix = new Matrix();
    /**
     * Nine (x, y) pairs in the order the class comment gives; both arrays must stay at least 18
     * long, because getCenter reads indices 16 and 17 and contains reads up to index 13.
     */
    private float[] srcPoints = new float[18];
    private float[] dstPoints = new float[18];

    /**
     * Canvas size; the width, container, view and base names all read or write these same two
     * fields.
     */
    private int canvasWidth;
    private int canvasHeight;
    /**
     * The item's own bitmap size, scaled by scale in getWidth and getHeight.
     */
    private int itemWidth;
    private int itemHeight;

    private float scale = 1.0f;
    /**
     * Set equal to scale by scaleBy; the pivot-flag accessors use the same storage, so a scale
     * step overwrites any pivot-flag value.
     */
    private float lastScale = 1.0f;
    private float rotation;
    /**
     * Stays frozen while snapping is true, because setRotation then leaves it alone.
     */
    private float targetRotation;
    /**
     * Shared by the translate, position, centre and offset-ratio accessors.
     */
    private float translateX;
    private float translateY;
    /**
     * Written by both setOffsetX and setStartX.
     */
    private float offsetX;
    private float offsetY;

    private boolean selected;
    private boolean locked;
    private boolean lockMode;
    private boolean selectable = true;
    private boolean lockButtonVisible = true;
    private boolean unlockable = true;
    private boolean snapping;
    private boolean top;
    private boolean bottom;
    private boolean outOfBounds;
    /**
     * Read back through isVisibleOnCanvas and set by setOutlineVisible as well; resetToInitial
     * clears it.
     */
    private boolean positionSaved;
    private boolean pendingUpdate;
    private boolean interactive = true;
    /**
     * The position resetToInitial moves the item back to; the Initial accessors share it.
     */
    private int savedX;
    private int savedY;
    private Point lastTouchPoint;

    private Object tag;
    private int index;
    private int group;
    private int mode;
    private int boundsFlag;
    /**
     * Null until set, in which case getCurrentCenter falls back to a fresh getCenter copy.
     */
    private float[] currentCenter;
    private ColorFilter colorFilter;
    private PorterDuff.Mode blendMode;

    public BaseItem(Context context) {
        this.context = context;
    }

    /** Items that redraw their cached content when PhotoView asks them to. */
    public interface ItemCallback {
        void refresh();
    }

    public abstract void draw(Canvas canvas);

    public Context getContext() {
        return context;
    }

    // ---- transform state

    public Matrix getMatrix() {
        return matrix;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    public Matrix getTempMatrix() {
        return tempMatrix;
    }

    public float[] getSrcPoints() {
        return srcPoints;
    }

    public void setSrcPoints(float[] points) {
        srcPoints = points;
    }

    public float[] getDstPoints() {
        return dstPoints;
    }

    public void setDstPoints(float[] points) {
        dstPoints = points;
    }

    /** The canvas-space control points. */
    public float[] getPoints() {
        return dstPoints;
    }

    /** The canvas-space centre, points 16/17. */
    public float[] getCenter() {
        // Builds a new array on each call, so writing into the result does not change dstPoints.
        return new float[]{dstPoints[16], dstPoints[17]};
    }

    public float[] getCurrentCenter() {
        // Once set, returns the stored array itself rather than a copy.
        return currentCenter != null ? currentCenter : getCenter();
    }

    public void setCurrentCenter(float[] center) {
        currentCenter = center;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getItemScale() {
        return getScale();
    }

    public void setItemScale(float scale) {
        setScale(scale);
    }

    public float getItemRotation() {
        return getRotation();
    }

    /** The transform as the nine values of its matrix. */
    public float[] getMatrixValues() {
        float[] values = new float[9];
        // getValues fills the nine values in row-major order: scale and skew entries, then
        // translation, then the perspective row.
        matrix.getValues(values);
        return values;
    }

    public float getLastScale() {
        return lastScale;
    }

    public void setLastScale(float lastScale) {
        this.lastScale = lastScale;
    }

    public float getPivotFlag() {
        // Shares lastScale with getLastScale and setLastScale.
        return lastScale;
    }

    public void setPivotFlag(float value) {
        lastScale = value;
    }

    public float getRotation() {
        return rotation;
    }

    /** Sets the rotation; the turn the gestures aim at follows it unless the item is snapping. */
    public void setRotation(float degrees) {
        rotation = degrees;
        // Example: with targetRotation at 45 and snapping on, setRotation(90) changes rotation
        // only, and targetRotation stays at 45.
        if (!snapping) {
            targetRotation = degrees;
        }
    }

    public void setAngle(float degrees) {
        setRotation(degrees);
    }

    /** Turns the item by delta degrees. */
    public void rotate(float delta) {
        // Goes through getRotation and setRotation, so overrides of either apply; the angle is not
        // wrapped, so 350 plus 20 gives 370.
        setRotation(getRotation() + delta);
    }

    public float getTargetRotation() {
        return targetRotation;
    }

    public void setTargetRotation(float targetRotation) {
        this.targetRotation = targetRotation;
    }

    public float getTranslateX() {
        return translateX;
    }

    public void setTranslateX(float x) {
        translateX = x;
    }

    public float getTranslateY() {
        return translateY;
    }

    public void setTranslateY(float y) {
        translateY = y;
    }

    public float getPositionX() {
        return translateX;
    }

    public void setPositionX(float x) {
        translateX = x;
    }

    public float getPositionY() {
        return translateY;
    }

    public void setPositionY(float y) {
        translateY = y;
    }

    public float getCenterX() {
        return translateX;
    }

    public void setCenterX(float x) {
        translateX = x;
    }

    public float getCenterY() {
        return translateY;
    }

    public void setCenterY(float y) {
        translateY = y;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(float x) {
        offsetX = x;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(float y) {
        offsetY = y;
    }

    /** Position (the translation), in pixels of the canvas size the item was laid out for (getBaseWidth). */
    public float getOffsetXRatio() {
        return translateX;
    }

    public void setOffsetXRatio(float x) {
        translateX = x;
    }

    public float getOffsetYRatio() {
        return translateY;
    }

    public void setOffsetYRatio(float y) {
        translateY = y;
    }

    /** Initial placement of the item, added to its translation. */
    public void setStartX(float x) {
        // Same effect as setOffsetX.
        offsetX = x;
    }

    public void setStartY(float y) {
        offsetY = y;
    }

    // ---- sizes: canvas (the view the item lives in) and item (its own bitmap)

    public int getCanvasWidth() {
        return canvasWidth;
    }

    public void setCanvasWidth(int width) {
        canvasWidth = width;
    }

    public int getCanvasHeight() {
        return canvasHeight;
    }

    public void setCanvasHeight(int height) {
        canvasHeight = height;
    }

    /** Sets the canvas size (not the item's own size). */
    public void setWidth(int width) {
        canvasWidth = width;
    }

    public void setHeight(int height) {
        canvasHeight = height;
    }

    public void setContainerWidth(int width) {
        canvasWidth = width;
    }

    public void setContainerHeight(int height) {
        canvasHeight = height;
    }

    public int getViewWidth() {
        return canvasWidth;
    }

    public void setViewWidth(int width) {
        canvasWidth = width;
    }

    public int getViewHeight() {
        return canvasHeight;
    }

    public void setViewHeight(int height) {
        canvasHeight = height;
    }

    /** The canvas size the item's offsets were laid out for. */
    public int getBaseWidth() {
        // Returns the current canvas width, so it changes whenever any canvas-size setter runs.
        return canvasWidth;
    }

    public int getBaseHeight() {
        return canvasHeight;
    }

    public int getItemWidth() {
        return itemWidth;
    }

    public void setItemWidth(int width) {
        itemWidth = width;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    public void setItemHeight(int height) {
        itemHeight = height;
    }

    public float getLayerWidth() {
        return itemWidth;
    }

    public float getLayerHeight() {
        return itemHeight;
    }

    /** Shown width: the item width at the current scale. */
    public float getWidth() {
        // Example: itemWidth 200 at scale 1.5 gives 300.
        return itemWidth * scale;
    }

    public float getHeight() {
        return itemHeight * scale;
    }

    // ---- flags

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isChecked() {
        // Alias of isSelected, through the overridable getter.
        return isSelected();
    }

    public void setChecked(boolean checked) {
        setSelected(checked);
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLockMode() {
        return lockMode;
    }

    public void setLockMode(boolean lockMode) {
        this.lockMode = lockMode;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public boolean isLockButtonVisible() {
        return lockButtonVisible;
    }

    public boolean isUnlockable() {
        return unlockable;
    }

    public boolean isSnapping() {
        return snapping;
    }

    public void setSnapping(boolean snapping) {
        this.snapping = snapping;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public boolean isTop() {
        return top;
    }

    public void setBottom(boolean bottom) {
        this.bottom = bottom;
    }

    public boolean isBottom() {
        return bottom;
    }

    public boolean isOutOfBounds() {
        return outOfBounds;
    }

    public void setOutOfBounds(boolean outOfBounds) {
        this.outOfBounds = outOfBounds;
    }

    public boolean isPositionSaved() {
        return positionSaved;
    }

    public void setPositionSaved(boolean saved) {
        positionSaved = saved;
    }

    /**
     * Same flag as isPositionSaved.
     */
    public boolean isVisibleOnCanvas() {
        return positionSaved;
    }

    public void setOutlineVisible(boolean visible) {
        positionSaved = visible;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    /**
     * Each capability defaults to true; subclasses return false to refuse that gesture.
     */
    public boolean canRotate() {
        return true;
    }

    public boolean canScale() {
        return true;
    }

    public boolean canMove() {
        return true;
    }

    public int getSavedX() {
        return savedX;
    }

    public void setSavedX(int x) {
        savedX = x;
    }

    public int getSavedY() {
        return savedY;
    }

    public void setSavedY(int y) {
        savedY = y;
    }

    public int getInitialX() {
        return savedX;
    }

    public void setInitialX(int x) {
        savedX = x;
    }

    public int getInitialY() {
        return savedY;
    }

    public void setInitialY(int y) {
        savedY = y;
    }

    public Point getLastTouchPoint() {
        return lastTouchPoint;
    }

    public void setLastTouchPoint(Point point) {
        lastTouchPoint = point;
    }

    public boolean hasPendingUpdate() {
        // Stays true while the item is off the canvas even after setPendingUpdate(false); only
        // applyPendingUpdate, through restorePosition, clears outOfBounds.
        return pendingUpdate || outOfBounds;
    }

    public void setPendingUpdate(boolean pending) {
        pendingUpdate = pending;
    }

    /** Applies a change that was held back while the item was being touched; an item let go off the canvas comes back. */
    public void applyPendingUpdate() {
        // The flag is cleared before restoring, and the restore runs before refresh, so the redraw
        // comes after the translation has been reset.
        pendingUpdate = false;
        if (outOfBounds) {
            restorePosition();
        }
        refresh();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getBoundsFlag() {
        return boundsFlag;
    }

    public void setBoundsFlag(int flag) {
        boundsFlag = flag;
    }

    public ColorFilter getColorFilter() {
        return colorFilter;
    }

    public void setColorFilter(ColorFilter filter) {
        colorFilter = filter;
    }

    public PorterDuff.Mode getBlendMode() {
        return blendMode;
    }

    public void setBlendMode(PorterDuff.Mode mode) {
        blendMode = mode;
    }

    // ---- overridable steps; each name calls the other so a subclass may override either

    /** Redraws cached content; PhotoView calls it on items that implement ItemCallback. */
    public void refresh() {
        // Default chain: refresh calls updateMatrix, which calls updateTransform; overriding any
        // link changes what the earlier names do.
        updateMatrix();
    }

    /** Maps srcPoints to dstPoints with the current transform. */
    public void updateControlPoints() {
        updateMatrix();
    }

    public void updateMatrix() {
        updateTransform();
    }

    public void updateTransform() {
        // Writes all nine mapped pairs into dstPoints from srcPoints, in place.
        matrix.mapPoints(dstPoints, srcPoints);
    }

    /** Moves the item by dx, dy. */
    public void translate(float dx, float dy) {
        setSize(dx, dy);
    }

    public void moveBy(float dx, float dy) {
        translate(dx, dy);
    }

    /**
     * Despite the name, adds the deltas to the translation: translate(5, -3) from (10, 10) gives
     * (15, 7).
     */
    public void setSize(float dx, float dy) {
        translateX += dx;
        translateY += dy;
    }

    /** Scales by factor; false when the item refuses to grow. */
    public boolean scale(float factor) {
        return scaleBy(factor);
    }

    public boolean scaleBy(float factor) {
        // Multiplicative: scale 2 followed by factor 0.5 returns to 1. A factor of 0 leaves scale
        // at 0 for every later call. The default always returns true.
        scale *= factor;
        lastScale = scale;
        return true;
    }

    public void recycle() {
        recycleBitmap();
    }

    /**
     * Empty by default; subclasses that own bitmaps override it.
     */
    public void recycleBitmap() {
    }

    public void restoreBitmap() {
    }

    /** Moves the item back to the last position where it was on the canvas. */
    public void restorePosition() {
        resetToInitial();
    }

    public void resetToInitial() {
        outOfBounds = false;
        positionSaved = false;
        // The int saved position widens to float; the offsets are left as they were.
        translateX = savedX;
        translateY = savedY;
    }

    public BaseItem copy(Context context) {
        return copyItem(context);
    }

    public BaseItem copyItem(Context context) {
        // The default gives null, so copy and duplicate return null unless a subclass overrides
        // copyItem or copy.
        return null;
    }

    public BaseItem duplicate(Context context) {
        return copy(context);
    }

    /** True when (x, y) lies inside the quad of the four corner points. */
    public boolean contains(float x, float y) {
        // Even-odd crossing test over the corners at indices 0, 4, 8 and 12 (top-left, top-right,
        // bottom-right, bottom-left). A horizontal ray from (x, y) toggles inside at each edge it
        // crosses.
        float[] p = dstPoints;
        float[] xs = {p[0], p[4], p[8], p[12]};
        float[] ys = {p[1], p[5], p[9], p[13]};
        boolean inside = false;
        for (int i = 0, j = 3; i < 4; j = i++) {
            // The division runs only when the edge's two ends lie on opposite sides of y, so ys[j]
            // and ys[i] differ and the divisor is never zero. Example: for the square (0,0),
            // (10,0), (10,10), (0,10) and the point (5,5), only the right edge crosses to the
            // right, at x = 10, so inside ends up true.
            if ((ys[i] > y) != (ys[j] > y)
                    && x < (xs[j] - xs[i]) * (y - ys[i]) / (ys[j] - ys[i]) + xs[i]) {
                inside = !inside;
            }
        }
        return inside;
    }

    public float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        // Euclidean distance: from (0,0) to (3,4) gives 5.
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public float getDistance(float x1, float y1, float x2, float y2) {
        return distance(x1, y1, x2, y2);
    }

    // ---- control buttons: top-left corner of a w x h button centred on a corner point

    public float[] getCornerArea(float x, float y, int w, int h) {
        // Dividing by 2f keeps odd sizes exact: x = 100 with w = 41 gives 79.5.
        return new float[]{x - w / 2f, y - h / 2f};
    }

    public float[] generateTouchPoint2(float x, float y, int w, int h) {
        return getCornerArea(x, y, w, h);
    }

    public float[] getTopLeftArea(int w, int h) {
        return generateLeftTopPoint(w, h);
    }

    public float[] generateLeftTopPoint(int w, int h) {
        // Indices 0 and 1 are the mapped top-left corner.
        return getCornerArea(dstPoints[0], dstPoints[1], w, h);
    }

    public float[] getTopRightArea(int w, int h) {
        return generateRightTopPoint(w, h);
    }

    public float[] generateRightTopPoint(int w, int h) {
        return getCornerArea(dstPoints[4], dstPoints[5], w, h);
    }

    public float[] getBottomRightArea(int w, int h) {
        return generateRightBottomPoint(w, h);
    }

    public float[] generateRightBottomPoint(int w, int h) {
        return getCornerArea(dstPoints[8], dstPoints[9], w, h);
    }

    public float[] getBottomLeftArea(int w, int h) {
        return getCornerArea(dstPoints[12], dstPoints[13], w, h);
    }

    /**
     * Button placement: delete at top-left, flip at top-right, rotate at bottom-right and copy at
     * bottom-left, each through the overridable area getters.
     */
    public float[] getDeleteButtonPoint(int w, int h) {
        return getTopLeftArea(w, h);
    }

    public float[] getFlipButtonPoint(int w, int h) {
        return getTopRightArea(w, h);
    }

    public float[] getRotateButtonPoint(int w, int h) {
        return getBottomRightArea(w, h);
    }

    public float[] getCopyButtonPoint(int w, int h) {
        return getBottomLeftArea(w, h);
    }

    public float[] getMiddleButtonPoint(int w, int h) {
        // Indices 6 and 7 are the right-middle control point.
        return getCornerArea(dstPoints[6], dstPoints[7], w, h);
    }
}
