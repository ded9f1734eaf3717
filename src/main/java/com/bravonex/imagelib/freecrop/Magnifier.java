/*
 * Square view that shows an enlarged patch of the crop tool's bitmap around a point, with the crop
 * path drawn over it and a white frame around it. setImageNode fixes the bitmap, the zoom and the
 * matrix applied to the path. FreeCropView then updates setSrcRect, setPath and setNeedFocus on
 * each touch, and the changes show on the next draw. All sizes derive from the screen width.
 */
package com.bravonex.imagelib.freecrop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.bravonex.imagelib.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Magnifier extends View {

    private Bitmap bitmap;
    private int zoomSize;
    private int viewHeight;
    private int viewWidth;
    private int bitmapHeight;
    private int bitmapWidth;
    private int minSide;
    private float zoomScale;
    private int screenWidth;
    private BaseCropTool imageNode;
    private Paint ringPaint;
    private Paint shadePaint;
    private Paint borderPaint;
    private Path clipPath;
    private Rect destRect;
    private Rect srcRect;
    private int radius;
    private int screenHeight;
    private Path ringPath;
    private RectF innerRect;
    private RectF outerRect;
    private ScaledPath cropPath;
    private boolean needFocus;
    private Matrix matrix;

    @SuppressLint({"NewApi"})
    public Magnifier(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Switch to a software layer through reflection
            try {
                Method method = this.getClass().getMethod("setLayerType",int.class, Paint.class);
                method.invoke(this, View.LAYER_TYPE_SOFTWARE, null);
            } catch (NoSuchMethodException e) {
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }

        DisplayMetrics dm;
        dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        initialize();
    }

    public void initialize() {
        // radius is 15% of the screen width; a width of 1080 gives 162, a 324-pixel inner square
        // and a 329-pixel outer frame.
        radius = Math.round(screenWidth * 0.15f);
        innerRect = new RectF(0f, 0f, radius * 2, radius * 2);
        outerRect = new RectF(0f, 0f, radius * 2 + 5f, radius * 2 + 5f);
        ringPath = new Path();
        ringPath.addRect(innerRect, Path.Direction.CW);
        srcRect = new Rect();

        borderPaint = new Paint();
        int dashColor = getResources().getColor(R.color.photo_detceles_eulb_pupop_gb);
        borderPaint.setColor(dashColor);
        borderPaint.setStrokeWidth(4f);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);

        shadePaint = new Paint();
        shadePaint.setARGB(125, 50, 50, 50);
        shadePaint.setAntiAlias(true);

        ringPaint = new Paint();
        ringPaint.setARGB(255, 255, 255, 255);
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(5f);

        clipPath = new Path();
        matrix = new Matrix();

        // zoomSize is twice the view side, 4 * radius; with radius 162 it is 648.
        zoomSize = (int) (2.0f * (2 * radius));
        viewWidth = 2 * radius ;
        viewHeight = 2 * radius ;
        setBackgroundColor(Color.BLACK);
    }

    public int getMagnifierWidth() {
        return 2 * radius + 5;
    }

    public void setImageNode(BaseCropTool baseCropTool) {
        imageNode = baseCropTool;
        if (imageNode != null) {
            // The matrix undoes the tool's display scale, so a display scale of 0.5 gives a factor
            // of 2 on the crop path. The tool must already hold a bitmap, because updateBitmap
            // reads its size.
            matrix.setScale(1f / imageNode.getDisplayScale(), 1f / imageNode.getDisplayScale());
            updateBitmap();
        }
    }

    private void updateBitmap() {
        bitmap = imageNode.getBitmap();
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        minSide = Math.min(bitmapWidth, bitmapHeight);
        // Enlarge small bitmaps so the magnified area is at least twice the view size
        if ((float) minSide / (2 * radius) < 2.0f) {
            // With radius 162, a 500x800 bitmap gives 500 / 324 ≈ 1.54, below 2, so zoomScale =
            // 648 / 500 = 1.296; a 2000x3000 bitmap keeps 1.0.
            zoomScale = (float) zoomSize / minSide;
        } else {
            zoomScale = 1.0f;
        }

        int zoomWidth = Math.round(bitmapWidth * zoomScale);
        int zoomHeight = Math.round(bitmapHeight * zoomScale);
        // destRect is the bitmap at zoomed size, the area onDraw shades outside a closed path.
        destRect = new Rect(0, 0, zoomWidth, zoomHeight);
    }

    public void setPath(ScaledPath cropPath) {
        this.cropPath = cropPath;
    }

    public void setNeedFocus(boolean needFocus) {
        this.needFocus = needFocus;
    }

    public void setSrcRect(PointF pointF) {
        // Centers a 2 * radius square on a point in bitmap coordinates; the casts truncate
        // fractions toward zero.
        srcRect.left = (int) (pointF.x - radius);
        srcRect.right = (int) (radius + pointF.x);
        srcRect.top = (int) (pointF.y - radius);
        srcRect.bottom = (int) (radius + pointF.y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.save();
            // Shifting by -srcRect.left and -srcRect.top puts the source point at (radius,
            // radius), the view center and the scale pivot, so that point stays centered while
            // zooming.
            canvas.scale(zoomScale, zoomScale, viewWidth / 2.0f, viewHeight / 2.0f);
            canvas.drawBitmap(bitmap, -srcRect.left, -srcRect.top, null);
            canvas.restore();
        }

        // The path uses the same zoomed, shifted frame as the bitmap so it lines up with the
        // pixels under it.
        if (cropPath != null && cropPath.getPointCount() != 0) {
            canvas.save();
            canvas.scale(zoomScale, zoomScale, viewWidth / 2.0f, viewHeight / 2.0f);
            canvas.translate(-srcRect.left, -srcRect.top);

            float firstPoint[] = cropPath.getFirstPoint();
            // clipPath is rebuilt from the crop path through the matrix on every draw.
            cropPath.transform(matrix, clipPath);

            // For a closed path, DIFFERENCE clipping shades everything outside it and leaves the
            // inside clear.
            if (needFocus) {
                canvas.save();
                canvas.clipPath(clipPath, Region.Op.DIFFERENCE);
                shadePaint.setStrokeWidth(4f / zoomScale);
                shadePaint.setAntiAlias(true);
                canvas.drawRect(destRect, shadePaint);
                canvas.restore();
            }

            borderPaint.setColor(Color.RED);
            // Widths and the dot radius are divided by zoomScale so they stay about 4 pixels after
            // the canvas scale.
            borderPaint.setStrokeWidth(4f / zoomScale);
            canvas.drawCircle(firstPoint[0], firstPoint[1], 4f / zoomScale, borderPaint);

            int color = getResources().getColor(R.color.photo_detceles_eulb_pupop_gb);
            borderPaint.setColor(color);
            // borderPaint is reset from red to the dash color before stroking the path.
            canvas.drawPath(clipPath, borderPaint);
            canvas.restore();
        }
        // The frame is drawn after every restore, so it is not zoomed or shifted.
        canvas.drawRect(outerRect, ringPaint);
    }
}
