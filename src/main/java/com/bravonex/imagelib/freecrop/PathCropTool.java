/*
 * Lets the user draw a freehand loop over the image and crops to it. Touch points are mapped from
 * screen to image pixels by the display inverse, clamped, and stored in a ScaledPath that draws
 * them at the display scale. onTouchUp closes the loop when its ends meet, or clears a stroke too
 * small to be more than a tap. draw shades the area outside a closed loop, strokes the path and
 * places handle drawables at its two ends. prepare rebuilds the path at scale 1 so the mask is in
 * image pixels, and puts the display scale back if it fails.
 */
package com.bravonex.imagelib.freecrop;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import com.bravonex.imagelib.R;
import com.bravonex.imagelib.util.BitmapProcessor;

public class PathCropTool extends BaseCropTool {
    /**
     * True after onTouchUp closes the loop or clears a tap; every onTouchDown sets it back to
     * false.
     */
    private boolean closed = false;
    /**
     * Hides the base field; initPathAndHandles points both fields at the same object so the base
     * render strokes and blurs this path.
     */
    private ScaledPath path;
    private Paint linePaint;
    private Drawable firstHandle;
    private Drawable lastHandle;
    /**
     * Degrees to turn the end handle, refreshed by layoutLastHandle.
     */
    private float handleRotation;

    public PathCropTool(Context context, Bitmap bitmap, int width, int
            height) {
        super(context, bitmap, width, height);

        linePaint = new Paint();
        initPathAndHandles();
    }

    private void initPathAndHandles() {
        // The path stores image-pixel points and draws them times the display scale, so draw only
        // has to add the display translate and rotate.
        float scale = getDisplayScale();
        path = new ScaledPath(scale);
        super.path = path;

        Resources res = context.getResources();

        int color = res.getColor(R.color.photo_detceles_eulb_pupop_gb);
        linePaint.setColor(color);

        linePaint.setStrokeWidth(4);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);

        firstHandle = res
                .getDrawable(R.drawable.photo_pilcotohp_retniop_bilegami_ppadior);

        lastHandle = res.getDrawable(R.drawable.photo_pilc_noci_bilegami_ppadior);
        // The end handle starts hidden and is shown by onTouchUp while the loop stays open.
        lastHandle.setVisible(false, false);

    }

    public boolean isClosed() {
        return closed;
    }

    public ScaledPath getPath() {
        return path;
    }

    @Override
    public boolean prepare() {
        super.prepare();

        bounds = new RectF();

        // Rebuilding at scale 1 turns the path into image-pixel geometry so the bounds and mask
        // line up with the source bitmap; the stored points themselves do not change.
        float scale = path.getScale();
        path.setScale(1);
        path.setPoints(path.getXs(), path.getYs(), true);
        path.computeBounds(bounds, false);

        // A loop with no width or no height has nothing to crop, so cropBitmap will return null.
        boolean degenerate = (bounds.width() <= 0 || bounds.height() <= 0);
        if (degenerate) {
            path.setScale(scale);
            return false;
        }

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);

        try {
            // Rounded to whole pixels: bounds from 10.4 to 210.6 give a width of 200.
            width = Math.round(bounds.width());
            height = Math.round(bounds.height());

            maskBitmap = BitmapProcessor.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            if (maskBitmap == null) {
                restorePathScale(scale);
                return false;
            }

            Canvas mask = new Canvas(maskBitmap);
            PaintFlagsDrawFilter filter = new PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            mask.setDrawFilter(filter);

            Matrix m = new Matrix();
            // Moves the path's top-left to the mask origin; on success the path is left at scale 1
            // and shifted, which render relies on for its stroke and blur.
            m.postTranslate(-bounds.left, -bounds.top);
            path.transform(m);

            mask.drawPath(path, paint);

            return true;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
            BitmapProcessor.recycleBitmap(maskBitmap);
            restorePathScale(scale);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            BitmapProcessor.recycleBitmap(maskBitmap);
            restorePathScale(scale);
            return false;
        }
    }

    private void restorePathScale(float scale) {
        // Rebuilds the drawn geometry from the stored points at the given scale, closing it again.
        path.setScale(scale);
        path.setPoints(path.getXs(), path.getYs(), true);
    }

    @Override
    public boolean onTouchDown(float x, float y) {
        // The touch is mapped from screen to image pixels and clamped before any test.
        float[] p = {x, y};

        Matrix inverse = getDisplayInverse();

        inverse.mapPoints(p);
        clampToBounds(p);

        // Stays true only when a new stroke is started; continuing the open stroke or having no
        // path returns false.
        boolean capture = true;

        if (path != null) {
            boolean near = path.isNearLastPoint(p[0], p[1]);

            // A touch within 50 screen pixels of an open path's last point continues that stroke;
            // otherwise moveTo starts over and drops the old points.
            if (near && !closed) {
                path.addPoint(p[0], p[1], true);
                capture = false;
            } else
                path.moveTo(p[0], p[1]);
        } else {
            capture = false;
        }

        if (lastHandle != null)
            lastHandle.setVisible(false, false);

        // Any new touch reopens the selection.
        closed = false;

        return capture;
    }

    @Override
    public boolean onTouchUp(float x, float y) {
        if (path != null) {
            RectF pathBounds = path.getBounds();
            float scale = path.getScale();
            // The bounds are in image pixels, so they are scaled into screen pixels before the tap
            // test.
            boolean tiny = ScaledPath.isDegenerate(
                    new RectF(pathBounds.left * scale, pathBounds.top * scale, pathBounds.right * scale, pathBounds.bottom * scale));
            // A stroke under 5 by 5 screen pixels is taken as a tap and clears the selection.
            if (tiny) {
                path.reset();
                closed = true;
            } else {
                // addPoint's curves stop at segment midpoints, so this straight segment carries
                // the path to the last stored point.
                path.lineToLastPoint();

                float[] first = path.getFirstPoint();
                float[] last = path.getLastPoint();
                // Start and end within 50 screen pixels on each axis close the loop.
                boolean near = ScaledPath.isNear(first[0] * scale, first[1] * scale, last[0] * scale, last[1] * scale);
                if (near) {
                    path.close();
                    closed = true;
                }
            }
        }

        // An open stroke shows the end handle so the user can carry on from it.
        if (lastHandle != null && !closed) {
            lastHandle.setVisible(true, false);
        }

        // True when the selection was closed or cleared.
        return closed;
    }

    @Override
    public boolean onTouchMove(float x, float y, float secondX, float secondY) {
        float[] p = {x, y};
        Matrix inverse = getDisplayInverse();
        inverse.mapPoints(p);
        clampToBounds(p);

        if (path != null) {
            // Appended without the closing test; once 5000 points are stored, ScaledPath drops any
            // more.
            path.addPoint(p[0], p[1], false);
        }

        return true;
    }

    @Override
    public void draw(Canvas canvas, Matrix matrix, boolean deadBand) {
        // The base draw may concat the image matrix, so it is wrapped in save and restore to keep
        // that from reaching the path.
        canvas.save();
        super.draw(canvas, matrix, deadBand);
        canvas.restore();

        if (path == null || path.getPointCount() == 0)
            return;

        canvas.save();
        canvas.translate(getDisplayX(), getDisplayY());
        canvas.rotate(getDisplayRotation(), 0, 0);

        if (closed) {
            canvas.save();
            // Clipping out the loop leaves the dark border paint only outside the closed
            // selection.
            canvas.clipPath(path, Region.Op.DIFFERENCE);

            canvas.drawRect(drawingRect, borderPaint);

            canvas.restore();
        }

        canvas.drawPath(path, linePaint);
        canvas.restore();

        // The handles are drawn after the translate and rotate are undone, since their bounds are
        // already in screen space.
        if (firstHandle.isVisible()) {
            layoutFirstHandle();
            firstHandle.draw(canvas);
        }

        if (lastHandle.isVisible()) {
            layoutLastHandle();

            canvas.save();
            canvas.rotate(handleRotation,
                    lastHandle.getBounds().centerX(), lastHandle.getBounds()
                            .centerY());

            lastHandle.draw(canvas);
            canvas.restore();
        }
    }

    private void layoutFirstHandle() {
        if (path == null || path.isEmpty() || firstHandle == null)
            return;

        float[] p = path.getFirstPoint();
        if (p == null)
            return;

        this.getDisplayMatrix().mapPoints(p);

        float handleWidth;
        float handleHeight;

        handleWidth = firstHandle.getMinimumWidth();
        handleHeight = firstHandle.getMinimumHeight();
        // The drawable's bottom edge is centred on the first point: a 40x60 handle at (100, 200)
        // gets bounds 80,140 to 120,200.
        firstHandle.setBounds((int) (p[0] - handleWidth / 2),
                (int) (p[1] - handleHeight), (int) (p[0] + handleWidth / 2),
                (int) (p[1]));
    }

    private void layoutLastHandle() {
        if (path == null || path.isEmpty() || lastHandle == null)
            return;

        float[] p = path.getLastPoint();
        if (p == null)
            return;

        this.getDisplayMatrix().mapPoints(p);

        float handleWidth = lastHandle.getMinimumWidth();
        float handleHeight = lastHandle.getMinimumHeight();
        // Centred on the last point, so rotating about its bounds centre turns it in place.
        lastHandle.setBounds((int) (p[0] - handleWidth / 2), (int) (p[1]
                - handleHeight / 2), (int) (p[0] + handleWidth / 2), (int) (p[1]
                + handleHeight / 2));

        // getSegmentAngle works in image space, so the display rotation is added to match the
        // screen.
        handleRotation = path.getSegmentAngle() + this.getDisplayRotation();
    }
}
