package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

/**
 * A cell of a custom-shape grid: the photo of its ImageParams (the bounds helper) drawn through
 * the cell's transform. In lock mode the photo is dragged inside the cell, and leaving lock mode
 * with restore puts back the pan it had when lock mode began.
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

    public CustomGridItem(Context context) {
        super(context);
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
            case MotionEvent.ACTION_MOVE:
                boundsHelper.offsetX += event.getX() - lastX;
                boundsHelper.offsetY += event.getY() - lastY;
                lastX = event.getX();
                lastY = event.getY();
                break;
            default:
                break;
        }
    }

    @Override
    public void draw(Canvas canvas) {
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
