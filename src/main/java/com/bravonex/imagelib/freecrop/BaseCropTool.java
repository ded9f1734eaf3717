/*
 * Fits a source bitmap into a view and turns a selected outline into a cropped bitmap. The
 * constructor centres and scales the image through the inherited display transform, and draw
 * paints the bitmap with that transform until a mask exists. cropBitmap first runs prepare, which
 * subclasses extend to fill bounds, width, height, path and maskBitmap. render then copies the
 * bounded area of the source, may stroke the path, keeps only the pixels under the mask through a
 * DST_IN fill paint, and may add an outer blur. The touch handlers here consume nothing and are
 * meant to be overridden.
 */
package com.bravonex.imagelib.freecrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.bravonex.imagelib.util.BitmapProcessor;

public abstract class BaseCropTool extends TransformBase {
	/**
	 * Size of the cropped output, set by a subclass prepare from the rounded bounds; the
	 * constructor's width and height arguments never reach these fields and only drive fitToView.
	 */
	protected int width;
	protected int height;
    protected Context context;

	protected Bitmap bitmap;

    /**
     * Alpha mask of the selection, sized width by height. While it is non-null, draw skips the
     * base image, and cropBitmap passes it to BitmapProcessor.recycleBitmap after each render.
     */
    protected Bitmap maskBitmap;
    /**
     * Selection bounds in image pixels; render offsets the source by minus left and top so the
     * selection's corner lands at the output origin.
     */
    protected RectF bounds;
    protected View view;

    protected Paint borderPaint;

    protected Path path;
    private Paint strokePaint;
    private Paint fillPaint;
    private Paint blurPaint;
    protected boolean enabled;

    private int blurRadius = 8;
    /**
     * Never assigned in this class, so the stroke paint gets width 0, which Android draws as a
     * one-pixel hairline.
     */
    private float strokeWidth;
    protected boolean strokeEnabled;
    protected boolean blurEnabled;
	public CropBox handle;
	protected Rect drawingRect;

	/**
	 * width and height of the display view used
	 */
	public BaseCropTool(Context context, Bitmap bitmap, int width, int height) {
		handle = null;
        drawingRect = new Rect();
        borderPaint = new Paint();
        enabled = false;

        this.context = context;
        this.bitmap = bitmap;

        this.fitToView(width, height);
	}

    private void fitToView(int width, int height) {
        // imageWidth and imageHeight also feed isInside and clampToBounds.
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();

        float scale;
        float centered_scale;
        float centered_x;
        float centered_y;

        // Uniform fit, then centring on the leftover axis: a 2000x1000 image in a 1000x800 view
        // gets scale min(0.5, 0.8) = 0.5, x = 500 - 500 = 0 and y = 400 - 250 = 150.
        scale = Math.min((float) width / (float) imageWidth,
                (float) height / (float) imageHeight);
        centered_scale = scale;
        centered_x = ((float) width / 2F) - (centered_scale * imageWidth / 2F);
        centered_y = ((float) height / 2F)
                - (centered_scale * imageHeight / 2F);

        this.setDisplayTransform(centered_x, centered_y, centered_scale, 0);

        // Semi-transparent dark grey that subclasses use to shade the area outside the selection.
        borderPaint.setARGB(125, 50, 50, 50);
        borderPaint.setAntiAlias(true);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setView(FreeCropView view) {
        this.view = view;
    }

    public void draw(Canvas canvas, Matrix imageMatrix, boolean dead_band) {
        // Reads the view on every call, so setView must run before the first draw.
        view.getDrawingRect(drawingRect);

        if (maskBitmap == null) {
            // When dead_band is set, the caller's imageMatrix is concatenated before the bitmap is
            // drawn with the display transform.
            if (dead_band) {
                canvas.concat(imageMatrix);
            }

            if (bitmap != null && !bitmap.isRecycled() && displayMatrix != null) {
                canvas.drawBitmap(bitmap, displayMatrix, null);
            }
        }

    }

	/** Hook for subclasses to initialize any data used during the render phase */
	public boolean prepare() {
        fillPaint = new Paint();
        fillPaint.setColor(Color.BLACK);
        // DST_IN keeps destination pixels only where the mask drawn with this paint has alpha,
        // which is how render cuts out the selection.
        PorterDuffXfermode xfermode = new PorterDuffXfermode(
                PorterDuff.Mode.DST_IN);
        fillPaint.setXfermode(xfermode);
		return true;
	}

	/** Crop the selected region from the original bitmap */
	public Bitmap cropBitmap(boolean doStroke, boolean doBlur) {
		boolean prepared = prepare();
		// Null when the subclass prepare fails, for example on an empty selection or when the mask
		// bitmap cannot be made.
		if (!prepared) return null;

		strokeEnabled = doStroke;
		blurEnabled = doBlur;
		Bitmap result = render();

        // The mask is released after every render; the next cropBitmap builds a fresh one in
        // prepare.
        BitmapProcessor.recycleBitmap(maskBitmap);
		return result;
	}

	/**
	 * Initializes the paint used for the blurred outer edge
	 */
    private void initBlurPaint() {
        blurPaint = new Paint();
        BlurMaskFilter blurMask = new BlurMaskFilter(blurRadius,
                BlurMaskFilter.Blur.OUTER);

        blurPaint.setAntiAlias(true);
        blurPaint.setFilterBitmap(true);
        blurPaint.setMaskFilter(blurMask);

        blurPaint.setColor(Color.BLACK);
    }

    /**
     * Initializes the paint used for the outline stroke
     */
    private void initStrokePaint() {
        strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
    }

    /**
     * Create the selected crop from the original image
     */
	private Bitmap render() {
        Bitmap croppedImage = null;
        try {
            // A null result from createBitmap ends the crop with null rather than drawing.
            croppedImage = BitmapProcessor.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            if (croppedImage == null) return null;
            Canvas canvas = new Canvas(croppedImage);

            // first draw the source image
            canvas.drawBitmap(bitmap, -bounds.left, -bounds.top, null);

            if (strokeEnabled) {
                if (strokePaint == null) {
                    initStrokePaint();
                }
                // The stroke goes on before the mask, so DST_IN also trims whatever part of it
                // falls outside the shape.
                canvas.drawPath(path, strokePaint);
            }

            if (maskBitmap != null && !maskBitmap.isRecycled()) {
                canvas.save();
                // Mask, path and output share one coordinate space because prepare shifted the
                // path by minus bounds.left and bounds.top.
                canvas.drawBitmap(maskBitmap, 0, 0, fillPaint);
                canvas.restore();
            }

            if (blurEnabled) {
                if (blurPaint == null) {
                    initBlurPaint();
                }
                // Drawn after masking so the OUTER blur halo, which lies outside the shape, is not
                // cut away.
                canvas.drawPath(path, blurPaint);
            }

            return croppedImage;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
            BitmapProcessor.recycleBitmap(croppedImage);
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            BitmapProcessor.recycleBitmap(croppedImage);
            return null;
        }
	}

	/**
	 * Pulls a point in image pixels into 0..imageWidth and 0..imageHeight. isInside rejects the
	 * far edge, but the clamp keeps it, so on a 100x100 image (-3, 120) becomes (0, 100).
	 */
	public void clampToBounds(float[] p) {
		if (isInside(p[0], p[1])) return;

		if (p[0] > imageWidth)
			p[0] = imageWidth;

		if (p[1] > imageHeight)
			p[1] = imageHeight;

		if (p[0] < 0)
			p[0] = 0;

		if (p[1] < 0)
			p[1] = 0;
	}

    public boolean onTouchDown(float x, float y) {
        return false;
    }

    public boolean onTouchMove(float x, float y, float secondX, float
            secondY) {
        return false;
    }

    public boolean onTouchUp(float x, float y) {
        return false;
    }
}
