package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

/**
 * A photo of the free (scrapbook) layout: the bitmap in a white frame with a drop shadow, moved,
 * scaled and turned on the canvas like a sticker. Its translation is the photo's centre. The
 * layout entry (shape) gives the first position: points[0] is the centre in percent of the canvas.
 */
public class PicItem extends BaseItem {
    public ShapePath shape;
    public ImageParams params;
    public int flipDirection = 1;

    private Bitmap bitmap;
    private NinePatchDrawable drawable;
    private boolean borderEnabled = true;
    private boolean enabled = true;
    private boolean placed;
    /** The canvas width the photo was last laid out on: its translation is in pixels of it. */
    private int placedWidth;
    private float autoScale = -1f;
    private float offset;
    private final float borderWidth;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PicItem(Context context) {
        super(context);
        borderWidth = 3 * context.getResources().getDisplayMetrics().density;
        framePaint.setColor(Color.WHITE);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        outlinePaint.setColor(0xff3c64d5);
    }

    public String getImagePath() {
        return params == null ? null : params.path != null ? params.path : params.name;
    }

    public void setBorderEnabled(boolean enabled) {
        borderEnabled = enabled;
    }

    /** The white frame's width, 0 without a frame. */
    public float getBorderWidth() {
        return borderEnabled ? borderWidth : 0f;
    }

    /** The tilt of the layout entry, in degrees. */
    public void setTilt(int angle) {
        setRotation(angle);
    }

    /** The tilt the gestures start from. */
    public float getBaseOffset() {
        return offset;
    }

    public void setOffset(float offset) {
        this.offset = offset;
        setTargetRotation(offset);
    }

    public float getAutoScale() {
        return autoScale;
    }

    /** The scale that fits the photo to its layout entry; -1 until computed. */
    public void setAutoScale(float autoScale) {
        this.autoScale = autoScale;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isSelectable() {
        return enabled;
    }

    public NinePatchDrawable getDrawable() {
        return drawable;
    }

    /** The shadow drawn around the frame. */
    public void setDrawable(NinePatchDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public float getOffsetXRatio() {
        if (!placed && shape != null && !shape.points.isEmpty()) {
            return shape.points.get(0).x * getBaseWidth() / 100f;
        }
        // the loader has set the base width anew before it asks: give the offset in its pixels
        return placedWidth > 0 ? getTranslateX() * getBaseWidth() / placedWidth : getTranslateX();
    }

    @Override
    public void setOffsetXRatio(float x) {
        placed = true;
        setTranslateX(x);
    }

    @Override
    public float getOffsetYRatio() {
        if (!placed && shape != null && !shape.points.isEmpty()) {
            return shape.points.get(0).y * getBaseHeight() / 100f;
        }
        return getTranslateY();
    }

    @Override
    public void setOffsetYRatio(float y) {
        placed = true;
        setTranslateY(y);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Shows bitmap in the frame; with recycleOld the previous bitmap is freed. */
    public void setImage(Bitmap bitmap, boolean recycleOld) {
        if (recycleOld && this.bitmap != null && this.bitmap != bitmap && !this.bitmap.isRecycled()) {
            this.bitmap.recycle();
        }
        this.bitmap = bitmap;
        if (bitmap == null) {
            return;
        }
        placedWidth = getBaseWidth();
        float border = getBorderWidth();
        float w = bitmap.getWidth() + 2 * border;
        float h = bitmap.getHeight() + 2 * border;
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
        getMatrix().reset();
        getMatrix().postTranslate(-w / 2f, -h / 2f);
        getMatrix().postScale(getScale() * flipDirection, getScale());
        getMatrix().postRotate(getRotation());
        getMatrix().postTranslate(getTranslateX() + getOffsetX(), getTranslateY() + getOffsetY());
        getMatrix().mapPoints(getDstPoints(), getSrcPoints());
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        updateMatrix();
        float border = getBorderWidth();
        canvas.save();
        canvas.concat(getMatrix());
        if (drawable != null) {
            Rect padding = new Rect();
            drawable.getPadding(padding);
            drawable.setBounds(-padding.left, -padding.top, getItemWidth() + padding.right, getItemHeight() + padding.bottom);
            drawable.draw(canvas);
        }
        if (border > 0) {
            canvas.drawRect(0, 0, getItemWidth(), getItemHeight(), framePaint);
        }
        canvas.drawBitmap(bitmap, border, border, bitmapPaint);
        if (isSelected()) {
            canvas.drawRect(0, 0, getItemWidth(), getItemHeight(), outlinePaint);
        }
        canvas.restore();
    }

    @Override
    public void recycleBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }
}
