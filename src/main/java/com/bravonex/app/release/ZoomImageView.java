package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A grid cell that shows one photo: the photo can be dragged and pinch-zoomed inside the cell, and
 * the pan and zoom are kept in the photo's ImageParams (offsetX, offsetY in view pixels, scale).
 * Subclasses draw the photo; baseScale is the scale that fits it to the cell, recomputed through
 * onBaseScaleUpdated whenever the bitmap or the cell size changes.
 */
public class ZoomImageView extends View {
    protected static final float ZOOM_MAX = 5f;

    protected Context context;
    protected Bitmap bitmap;
    protected Bitmap maskBitmap;
    protected ShapePath shape;
    protected ImageParams params;
    protected int viewWidth;
    protected int viewHeight;
    protected int refWidth;
    protected int refHeight;
    protected boolean hasBorder;
    protected boolean fitMode;
    protected boolean forceLayer;
    protected boolean ready;
    /** The cell the user picked; it is outlined. */
    public boolean selected;
    protected boolean snapEnabled = true;
    protected float baseScale = 1f;
    protected float zoomFactor = 1f;
    protected float fitOffsetX;
    protected float fitOffsetY;

    private Bitmap scaledFor;
    private int scaledWidth;
    private int scaledHeight;
    private float lastX;
    private float lastY;
    private float lastSpacing;
    private boolean moved;
    private final int touchSlop;

    public ZoomImageView(Context context) {
        super(context);
        this.context = context;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        ready = bitmap != null;
        invalidate();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public ImageParams getParams() {
        return params;
    }

    /** Computes baseScale for the bitmap in the cell. */
    public void onBaseScaleUpdated(float scale, float angle, Bitmap bitmap) {
        if (bitmap == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        baseScale = Math.max(viewWidth / (float) bitmap.getWidth(), viewHeight / (float) bitmap.getHeight());
    }

    /** The smallest zoom the user may pinch to. */
    public float getZoomOutMin() {
        return 0.5f;
    }

    /** Called after each pan or zoom. */
    public void onTransformChanged(float frictionX, float frictionY, float translateX, float translateY) {
        invalidate();
    }

    /** Keeps the photo where the cell wants it after a pan; nothing by default. */
    public void clampOffset() {
    }

    public void translateBy(int dx, int dy) {
        params.offsetX += dx;
        params.offsetY += dy;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap != null && (bitmap != scaledFor || viewWidth != scaledWidth || viewHeight != scaledHeight)) {
            scaledFor = bitmap;
            scaledWidth = viewWidth;
            scaledHeight = viewHeight;
            onBaseScaleUpdated(params == null ? 1f : params.scale, params == null ? 0f : params.angle, bitmap);
        }
        super.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (params == null || bitmap == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                moved = false;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastSpacing = spacing(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    float spacing = spacing(event);
                    if (lastSpacing > 0 && spacing > 0) {
                        moved = true;
                        float scale = params.scale * spacing / lastSpacing;
                        params.scale = Math.max(getZoomOutMin(), Math.min(ZOOM_MAX, scale));
                        params.transformed = true;
                        onTransformChanged(0, 0, params.offsetX, params.offsetY);
                    }
                    lastSpacing = spacing;
                } else {
                    float dx = event.getX() - lastX;
                    float dy = event.getY() - lastY;
                    if (moved || Math.abs(dx) + Math.abs(dy) > touchSlop) {
                        moved = true;
                        params.offsetX += dx;
                        params.offsetY += dy;
                        params.transformed = true;
                        lastX = event.getX();
                        lastY = event.getY();
                        onTransformChanged(dx, dy, params.offsetX, params.offsetY);
                    }
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP: {
                lastSpacing = 0;
                int keep = event.getActionIndex() == 0 ? 1 : 0; // the finger that stays
                lastX = event.getX(keep);
                lastY = event.getY(keep);
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private static float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
