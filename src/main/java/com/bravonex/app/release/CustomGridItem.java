package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;

import com.bravonex.app.utils.svgmask.SvgMaskRenderer;

/**
 * A cell of a custom-shape grid: the photo of its ImageParams (the bounds helper) drawn through
 * the cell's transform. In lock mode the photo is dragged inside the cell, and leaving lock mode
 * with restore puts back the pan it had when lock mode began.
 * The photo shows through the cell's mask (PhotoLoaderCustomGrid loads both): the mask is placed on
 * the canvas by the layout's transform data (centre in parts of the canvas, angle in radians,
 * scale of the canvas side), else by the cell's fs-layout shape (centre in percent, tilt in
 * degrees) at bitmapScale; the item's own translation, scale and rotation come on top.
 */
public class CustomGridItem extends BaseItem {
    private ImageParams boundsHelper;
    private Bitmap bitmap;
    private int direction = 1;
    private float lastX;
    private float lastY;
    private float savedOffsetX;
    private float savedOffsetY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /** The frame drawn inside the mask when the picture border is on. */
    public boolean insetByScale;
    /** The cell's mask file (".svg"); empty for the default mask. */
    public String label = "";
    /** The mask's scale on the canvas without transform data; -1 until it is fitted. */
    public float bitmapScale = -1f;
    public float scaledInset;
    /** One dp in pixels, the unit of the border inset. */
    public final float densityInset;
    /** The screen size the bitmaps were loaded for. */
    public int loadedScreenWidth;
    public int loadedScreenHeight;
    private int maskIndex;
    private ShapePath transform;
    private SvgMaskRenderer.SVGMaskConfig transformData;
    private SvgMaskRenderer.SVGItem maskSource;
    private Bitmap maskBitmap;
    private Bitmap overlayBitmap;
    private Bitmap composed;
    private float composedX = Float.NaN;
    private float composedY = Float.NaN;
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CustomGridItem(Context context) {
        super(context);
        densityInset = context.getResources().getDisplayMetrics().density;
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    /** The layout cell (mask entry) this item shows. */
    public int getMaskIndex() {
        return maskIndex;
    }

    public void setMaskIndex(int maskIndex) {
        this.maskIndex = maskIndex;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ShapePath getTransform() {
        return transform;
    }

    /** The cell's fs-layout entry: points[0] the centre in percent, mode the tilt in degrees. */
    public void setTransform(ShapePath transform) {
        this.transform = transform;
    }

    /** The layout's placement of the mask; null keeps the one the item has. */
    public void setTransformData(SvgMaskRenderer.SVGMaskConfig transformData) {
        if (transformData != null) {
            this.transformData = transformData;
        }
    }

    public void setMaskSource(SvgMaskRenderer.SVGItem maskSource) {
        this.maskSource = maskSource;
    }

    /** A small copy of the photo, shown until the photo itself is set. */
    public void setOverlayBitmap(Bitmap overlayBitmap) {
        this.overlayBitmap = overlayBitmap;
    }

    /** The photo and the mask it shows through; with recycleOld the previous photo is freed. */
    public void setBitmaps(Bitmap source, boolean recycleOld, Bitmap mask) {
        if (recycleOld && bitmap != null && bitmap != source && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = source;
        if (maskBitmap != null && mask != null && boundsHelper != null) { // the pan keeps its share of a resized mask
            boundsHelper.offsetX *= mask.getWidth() / (float) maskBitmap.getWidth();
            boundsHelper.offsetY *= mask.getHeight() / (float) maskBitmap.getHeight();
        }
        maskBitmap = mask;
        composed = null;
    }

    /** Sizes the item to its mask and places it on the canvas. */
    public void updateLayout() {
        Bitmap mask = maskBitmap != null ? maskBitmap : maskSource != null ? maskSource.getMaskBitmap() : null;
        if (mask == null) {
            return;
        }
        float w = mask.getWidth();
        float h = mask.getHeight();
        setItemWidth((int) w);
        setItemHeight((int) h);
        setSrcPoints(new float[]{0, 0, w / 2, 0, w, 0, w, h / 2, w, h, w / 2, h, 0, h, 0, h / 2, w / 2, h / 2});
        setDstPoints(getSrcPoints().clone());
        updateMatrix();
    }

    @Override
    public void updateMatrix() {
        float w = getItemWidth();
        float h = getItemHeight();
        float canvasWidth = getCanvasWidth();
        float canvasHeight = getCanvasHeight();
        float base;
        float centerX = canvasWidth / 2f;
        float centerY = canvasHeight / 2f;
        float angle = 0f;
        if (transformData != null && w > 0 && h > 0) {
            base = (w > h ? canvasWidth / w : canvasHeight / h) * transformData.getScale();
            centerX = transformData.getCenter().getFirst() * canvasWidth;
            centerY = transformData.getCenter().getSecond() * canvasHeight;
            angle = (float) (transformData.getAngle() * 180 / Math.PI);
        } else {
            base = bitmapScale > 0 ? bitmapScale : 1f;
            if (transform != null && !transform.points.isEmpty()) {
                centerX = transform.points.get(0).x * canvasWidth / 100f;
                centerY = transform.points.get(0).y * canvasHeight / 100f;
                angle = transform.mode;
            }
        }
        Matrix matrix = getMatrix();
        matrix.reset();
        matrix.postTranslate(-w / 2f, -h / 2f);
        matrix.postScale(base * getScale() * direction, base * getScale());
        matrix.postRotate(angle + getRotation());
        matrix.postTranslate(centerX + getTranslateX() + getOffsetX(), centerY + getTranslateY() + getOffsetY());
        matrix.mapPoints(getDstPoints(), getSrcPoints());
    }

    /** The photo, centre-cropped to the mask and panned by its offsets, cut out by the mask. */
    private Bitmap compose(Bitmap photo, Bitmap mask) {
        float panX = boundsHelper == null ? 0 : boundsHelper.offsetX;
        float panY = boundsHelper == null ? 0 : boundsHelper.offsetY;
        if (composed != null && panX == composedX && panY == composedY) {
            return composed;
        }
        Bitmap result = composed != null ? composed
                : Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        result.eraseColor(0);
        Canvas out = new Canvas(result);
        float fit = Math.max((float) mask.getWidth() / photo.getWidth(), (float) mask.getHeight() / photo.getHeight());
        Matrix crop = new Matrix();
        crop.postScale(fit, fit);
        crop.postTranslate((mask.getWidth() - photo.getWidth() * fit) / 2f + panX, (mask.getHeight() - photo.getHeight() * fit) / 2f + panY);
        out.drawBitmap(photo, crop, paint);
        out.drawBitmap(mask, 0, 0, maskPaint);
        composed = result;
        composedX = panX;
        composedY = panY;
        return result;
    }

    /** True where the mask shows the photo: a touch on the box's clear corners is not the cell's. */
    @Override
    public boolean contains(float x, float y) {
        boolean inBox = super.contains(x, y);
        if (!inBox || maskBitmap == null || maskBitmap.isRecycled()) {
            return inBox; // drawn without its mask, the photo fills the box
        }
        float[] point = {x, y}; // the touch in the mask's pixels, as draw() places the mask
        Matrix inverse = new Matrix();
        getMatrix().invert(inverse);
        inverse.mapPoints(point);
        int px = Math.min((int) point[0], maskBitmap.getWidth() - 1);
        int py = Math.min((int) point[1], maskBitmap.getHeight() - 1);
        return Color.alpha(maskBitmap.getPixel(px, py)) > 0;
    }

    public ImageParams getBoundsHelper() {
        return boundsHelper;
    }

    public void setBoundsHelper(ImageParams params) {
        boundsHelper = params;
    }

    public String getImagePath() {
        return boundsHelper == null ? null : boundsHelper.path != null ? boundsHelper.path : boundsHelper.name;
    }

    /** -1 when the photo is mirrored. */
    public int getDirection() {
        return direction;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        composedX = Float.NaN;
    }

    @Override
    public void setLockMode(boolean lockMode) {
        if (lockMode && !isLockMode() && boundsHelper != null) {
            savedOffsetX = boundsHelper.offsetX;
            savedOffsetY = boundsHelper.offsetY;
        }
        super.setLockMode(lockMode);
    }

    /** Puts back the pan of the photo from when lock mode began. */
    public void restoreState() {
        if (boundsHelper != null) {
            boundsHelper.offsetX = savedOffsetX;
            boundsHelper.offsetY = savedOffsetY;
        }
    }

    /** Drags the photo inside the cell while in lock mode. */
    public void handleTouch(MotionEvent event) {
        if (boundsHelper == null) {
            return;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                // the finger's move on the canvas, in the mask's pixels the pan is drawn in
                float[] move = {event.getX() - lastX, event.getY() - lastY};
                Matrix inverse = new Matrix();
                if (getMatrix().invert(inverse)) {
                    inverse.mapVectors(move);
                }
                boundsHelper.offsetX += move[0];
                boundsHelper.offsetY += move[1];
                lastX = event.getX();
                lastY = event.getY();
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int keep = event.getActionIndex() == 0 ? 1 : 0; // the finger that stays
                lastX = event.getX(keep);
                lastY = event.getY(keep);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap photo = bitmap != null && !bitmap.isRecycled() ? bitmap : overlayBitmap;
        if (photo != null && !photo.isRecycled() && maskBitmap != null && !maskBitmap.isRecycled()) {
            updateMatrix();
            canvas.drawBitmap(compose(photo, maskBitmap), getMatrix(), paint);
            return;
        }
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        updateMatrix();
        canvas.save();
        canvas.concat(getMatrix());
        canvas.drawBitmap(bitmap, boundsHelper == null ? 0 : boundsHelper.offsetX,
                boundsHelper == null ? 0 : boundsHelper.offsetY, paint);
        canvas.restore();
    }
}
