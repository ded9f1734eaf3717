/*
 * Crops to a path handed in through setPath, with a CropBox drawn over it for dragging. setView
 * creates the CropBox, and touches do nothing until it exists and has a crop rectangle;
 * setupCropBox passes it the bitmap and view rectangles. Touch moves are mapped into image space
 * and sent as per-move deltas to the active CropBox. draw shades everything outside the path under
 * the display and user matrices and then draws the box. prepare applies the user matrix to the
 * path itself and builds the mask from the result.
 */
package com.bravonex.imagelib.freecrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

import com.bravonex.imagelib.util.BitmapProcessor;

public class RegionCropTool extends BaseCropTool {
	private Paint paint;
    private Path path;

    /**
     * Created in setView; onTouchDown ignores touches while it is null.
     */
    private CropBox handles = null;
    /**
     * Non-null only from a touch-down that hits the box until the next touch-up.
     */
    private CropBox activeHandle = null;
    /**
     * Lets onTouchMove call updateAngle once per gesture, on its first move.
     */
    private boolean firstMove = false;

    /**
     * Last touch in image pixels, kept so each move sends a delta, not a position.
     */
    private float lastX = 0;
    private float lastY = 0;
    /**
     * Code from the last touch-down that hit; code 5 picks move mode, any other non-zero code
     * picks grow.
     */
    private int hitCode = 0;

    public RegionCropTool(Context context, Bitmap bitmap, int width, int height) {
        super (context, bitmap, width, height);

        initPaint();
    }

    @Override
    public void setView(FreeCropView view) {
        super.setView(view);

        handles = new CropBox(view, this);
    }

    public void setPath(Path path) {
        // Both fields share the path so the base render strokes and blurs it.
        this.path = path;
        super.path = path;
    }

    public void resetUserTransform() {
        userMatrix.reset();
        userScaleX = 1f;
        userScaleY = 1f;
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        // Alpha 0 makes the path drawn in draw invisible; only the shading outside it shows.
        paint.setAlpha(0);
    }

	@Override
    public boolean prepare() {
		super.prepare();

        bounds = new RectF();
        // With no path there is nothing to crop, so cropBitmap returns null.
        if (path == null) return false;

        // The user matrix is applied to the path object itself, then the shift below is applied
        // too, so the path stays changed after prepare.
        path.transform(userMatrix);
        path.computeBounds(bounds, false);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);

        try {
            width = Math.round(bounds.width());
            height = Math.round(bounds.height());

            maskBitmap = BitmapProcessor.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            if (maskBitmap == null) {
                return false;
            }

            Canvas mask = new Canvas(maskBitmap);
            PaintFlagsDrawFilter filter = new PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            mask.setDrawFilter(filter);

            Matrix m = new Matrix();
            // Moves the path's top-left to the mask origin, matching render's offset of the source
            // by the bounds corner.
            m.postTranslate(-bounds.left, -bounds.top);
            path.transform(m);

            mask.drawPath(path, paint);

            return true;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
            BitmapProcessor.recycleBitmap(maskBitmap);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            BitmapProcessor.recycleBitmap(maskBitmap);
            return false;
        }
	}

    @Override
    public boolean onTouchDown(float x, float y) {
        if (handles == null) return false;

        if (handles.cropRect == null) return false;

        // The hit test takes raw screen coordinates; only the starting point for deltas is mapped
        // into image space.
        int hitCode = handles.hitTest(x, y);
        CropBox handle = handles;

        if (hitCode != 0) {
            this.hitCode = hitCode;

            PointF point = handle.mapPoint(x, y, getDisplayInverse());

            lastX = point.x;
            lastY = point.y;

            activeHandle = handle;
            handle.setDragMode(hitCode == 5 ? CropBox.DragMode.Move
                    : CropBox.DragMode.Grow);
        }
        // Set on every touch-down, even a miss, so the next move by an active handle can call
        // updateAngle.
        firstMove = true;

        return true;
    }

    @Override
    public boolean onTouchUp(float x, float y) {
		if (activeHandle != null) {
			activeHandle.setDragMode(CropBox.DragMode.None);
		}

        activeHandle = null;

        return true;
    }

    @Override
    public boolean onTouchMove(float x, float y, float secondX, float secondY) {
        if (activeHandle != null) {

            // updateAngle runs only while the tool is enabled, and only on the first move of a
            // gesture.
            if (enabled && firstMove) {
                activeHandle.updateAngle(x, y, secondX, secondY);
                firstMove = false;
            }
            PointF point = activeHandle.mapPoint(x, y, getDisplayInverse());

            // Deltas are in image pixels: a last point of (100, 100) and a new one of (104, 97)
            // send 4 and -3.
            activeHandle.onTouchMove(enabled, this.hitCode, point.x - lastX, point.y - lastY, x, y, secondX, secondY);

            lastX = point.x;
            lastY = point.y;
        }

        return true;
    }

    public void setupCropBox(int width, int height) {
        if (handles == null) return;

        int bmapWidth = bitmap.getWidth();
        int bmapHeight = bitmap.getHeight();
        RectF bitmapRect = new RectF(0, 0, bmapWidth, bmapHeight);
        RectF viewR = new RectF(0, 0, width, height);
        // viewMatrix is null until setViewTransform has run, so that call must come before this
        // one.
        viewMatrix.mapRect(viewR);
        handles.setup(null, displayMatrix, bitmapRect, viewR, true);
    }


    @Override
    public void draw(Canvas canvas, Matrix matrix, boolean deadBand) {
        canvas.save();
        super.draw(canvas, matrix, deadBand);
        canvas.restore();

        if (path == null || path.isEmpty())
            return;

        // Captures the caller's matrix so the shading can be drawn in device pixels while the clip
        // stays in image space.
        Matrix saved = canvas.getMatrix();

        canvas.save();
        canvas.concat(getDisplayMatrix());
        canvas.concat(getUserMatrix());
        canvas.clipPath(path, Region.Op.DIFFERENCE);

        canvas.save();
        canvas.setMatrix(saved); // go back to device pixel coords
        canvas.translate(getDisplayX(), getDisplayY());
        canvas.rotate(getDisplayRotation(), 0, 0);

        canvas.drawRect(drawingRect, borderPaint);

        canvas.restore();

        // The transparent paint leaves the clipped canvas unchanged.
        canvas.drawPath(path, paint);
        canvas.restore();

        canvas.save();
        canvas.concat(getDisplayMatrix());
        canvas.concat(getUserMatrix());
        // Needs setView to have run, since handles is created there.
        handles.draw(canvas);
        canvas.restore();
    }
 }
