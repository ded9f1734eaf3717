/*
 * Draws a crop outline with handles over an image and turns touch gestures into rotate, scale and
 * move steps on the shared BaseCropTool's user matrix. setup must run first, because it supplies
 * the crop rectangle and stroke width that draw, hitTest and the gesture methods read. A gesture
 * starts with hitTest. It maps the four crop corners through the user and display matrices into
 * touch space, picks a handle code, seeds lastAngle and clears lastDistance. Each later move goes
 * to onTouchMove, which dispatches on that code. lastAngle and lastDistance carry state between
 * move events, so each step applies only the change since the previous event.
 */
package com.bravonex.imagelib.freecrop;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.bravonex.imagelib.R;

public class CropBox 
{
    /**
     * Snap radius (pixels)
     */
    private static final float SNAP_RADIUS = 30F;

    /**
     * Current crop drag mode
     */
    private DragMode dragMode;

    /**
     * draw paints handles only in None and Grow; in Move it draws the outline alone.
     */
    public enum DragMode 
    {
        None, Move, Grow
    }

    /**
     * Bitmap being cropped
     */
    private Bitmap bitmap;
    
    /**
     * Is cropbox hidden
     */
    private boolean hidden;
    
    /**
     * Current image scale
     */
    public Matrix baseMatrix;
    
    /**
     * Cropping rectangle
     */
    public RectF cropRect;
    
    /**
     * Transformed image rectangle
     */
    private RectF imageRect;

    /**
     * Target aspect ratio
     */
    private float aspectRatio;

    /**
     * Handle drawables
     */
    private Drawable edgeHandle;    
    private Drawable cornerHandle;

    /**
     * Angle in degrees from angleBetween, taken at the previous touch event; each rotation step
     * applies the difference from it.
     */
    private float lastAngle;
    /**
     * Finger distance at the previous move event. Zero means there is no baseline yet, so the next
     * move only records a distance and does not scale.
     */
    private float lastDistance = 1.0f;

    private boolean keepAspect = false;
    private boolean rotatable = false;

    private final Paint overlayPaint = new Paint();
    private final Paint auxPaint = new Paint();
    private final Paint outlinePaint = new Paint();

    /**
     * Larger of the display's width and height in pixels, set in initDrawables; isTooLarge and
     * isTooSmall express their limits as multiples of it.
     */
    private int screenSize = 0;

    /**
     * Holds the user and display matrices; the gesture methods change its user matrix, never
     * cropRect itself.
     */
    private BaseCropTool transform;

    View hostView;
    
    /**
     * Constructs crop box
     * 
     * @param view
     */
    public CropBox(View view, BaseCropTool transform) 
    {
        hostView = view;
        dragMode = DragMode.None;
        this.transform = transform;

        // Needs hostView to be assigned first, since it reads resources through that view.
        initDrawables();
    }

    /**
     * Loads drawables
     */
    private void initDrawables() 
    {
        Resources res = hostView.getResources();

        int width = hostView.getResources().getDisplayMetrics().widthPixels;
        int height = hostView.getResources().getDisplayMetrics().heightPixels;

        // For a 1080 by 1920 display this is 1920.
        screenSize = width > height ? width : height;

        edgeHandle = res.getDrawable(R.drawable.photo_eldnah_noci_bilegami_ppadior);
        cornerHandle = res.getDrawable(R.drawable.photo_r_evom_noci_bilegami_ppadior);
    }

    /**
     * Renders overlay
     * 
     * @param canvas
     */
    public void draw(Canvas canvas) 
    {
        if (hidden){
            return;
        }

        Path outline = new Path();
        outline.addRect(new RectF(cropRect), Path.Direction.CW);
        
        final int dimmed = 0x880000FF;

        // draw boundary lines

        outlinePaint.setColor(dimmed);
        outlinePaint.setAntiAlias(true);

        canvas.drawPath(outline, outlinePaint);

        // draw handles
        if (dragMode != DragMode.None && dragMode != DragMode.Grow) {
            return;
        }

        if (rotatable) 
        {
            // draw rotate handle 
            // sin(45) * r = sqrt(2) / 2 * r
            int drawableW = edgeHandle.getIntrinsicWidth();
            int drawableH = edgeHandle.getIntrinsicHeight();

            // Offset of a point at 45 degrees on a circle whose radius is half the crop width; for
            // width 200 this is round(0.7071 × 100) = 71.
            int xOff = (int)Math.round(Math.cos(Math.toRadians(45)) * (cropRect.width() / 2.0F));
            int yOff = xOff;

            // Adding xOff and subtracting yOff places the point up and to the right of the centre,
            // and half the drawable size is removed so the handle is centred on it.
            int x = (int)(cropRect.left + cropRect.width() / 2.0F + xOff - drawableW / 2);
            int y = (int)(cropRect.top + cropRect.height() / 2.0F - yOff - drawableH / 2);

            edgeHandle.setBounds(x, y, x + edgeHandle.getIntrinsicWidth(), y
                    + edgeHandle.getIntrinsicHeight());
            
            edgeHandle.draw(canvas);

        } 
        else 
        {
            // draw resize/move handles
            int left = (int)cropRect.left;
            int right = (int)cropRect.right;
            int top = (int)cropRect.top;
            int bottom = (int)cropRect.bottom;
            int wo2 = edgeHandle.getIntrinsicWidth() / 2;
            int ho2 = edgeHandle.getIntrinsicHeight() / 2;
            
            canvas.save();
            if (transform != null) {
                // Scales the handle by 1 / (display scale × user scale) about its anchor corner;
                // with display scale 2 and user scale 1.5 it is drawn at a third of its size in
                // canvas units.
                canvas.scale(1F / (transform.getDisplayScale() * transform.userScaleX), 1F / (transform.getDisplayScale() * transform.userScaleY), left, top);
            }                                
            edgeHandle.setBounds(left - wo2, top - ho2, left + wo2, top + ho2);
            edgeHandle.draw(canvas);            
            canvas.restore();
            
            canvas.save();
            if (transform != null) {
                canvas.scale(1F / (transform.getDisplayScale() * transform.userScaleX), 1F / (transform.getDisplayScale() * transform.userScaleY), right, top);
            }                                
            edgeHandle.setBounds(right - wo2, top - ho2, right + wo2, top + ho2);
            edgeHandle.draw(canvas);            
            canvas.restore();
            
            canvas.save();
            if (transform != null) {
                canvas.scale(1F / (transform.getDisplayScale() * transform.userScaleX), 1F / (transform.getDisplayScale() * transform.userScaleY), left, bottom);
            }                                
            edgeHandle.setBounds(left - wo2, bottom - ho2, left + wo2, bottom + ho2);
            edgeHandle.draw(canvas);            
            canvas.restore();
            
            // The bottom-right corner uses the other drawable; it marks the handle that hitTest
            // reports as 4, which onTouchMove treats as rotate-and-scale.
            wo2 = cornerHandle.getIntrinsicWidth() / 2;
            ho2 = cornerHandle.getIntrinsicHeight() / 2;
            
            canvas.save();
            if (transform != null) {
                canvas.scale(1F / (transform.getDisplayScale() * transform.userScaleX), 1F / (transform.getDisplayScale() * transform.userScaleY), right, bottom);
            }  
            cornerHandle.setBounds(right - wo2, bottom - ho2, right + wo2, bottom + ho2);
            cornerHandle.draw(canvas);
            canvas.restore();            
        }
    }
    
    public void setDragMode(DragMode mode) 
    {
        // Invalidates only on a real change, so repeated calls with the same mode cause no redraw.
        if (mode != dragMode) 
        {
            dragMode = mode;
            hostView.invalidate();
        }
    }

    private boolean isTooLarge() 
    {
        // Works on a copy, so mapRect leaves cropRect untouched; mapping through the user matrix
        // and then the display matrix gives the box's bounding size on screen.
        RectF rectf = new RectF(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
        transform.getUserMatrix().mapRect(rectf);
        transform.getDisplayMatrix().mapRect(rectf);

        float size = rectf.width() > rectf.height() ? rectf.width() : rectf.height();
        // With screenSize 1920 the limit is 2880 pixels on the larger side.
        if(size > screenSize * 1.5F) 
            return true;

        return false;
    }
    
    private boolean isTooSmall() 
    {
        RectF rectf = new RectF(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
        transform.getUserMatrix().mapRect(rectf);
        transform.getDisplayMatrix().mapRect(rectf);

        float size = rectf.width() > rectf.height() ? rectf.width() : rectf.height();
        // With screenSize 1920, anything under 192 pixels on the larger side counts as too small.
        if(size < screenSize * 0.1F){
            return true;
        }

        return false;
    }

    private Rect toIntRect()
    {
        RectF rectf = new RectF(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
        // Each edge is rounded on its own, so a left edge of 10.5 becomes 11.
        return new Rect(Math.round(rectf.left), Math.round(rectf.top), Math.round(rectf.right), Math.round(rectf.bottom));
    }

    /**
     * Resets the rotation baseline from two points so the next pinchResize measures from them; the
     * argument order matches pinchResize, with the first point taken relative to the second.
     */
    public void updateAngle(float x1, float y1, float x2, float y2)
    {
        PointF point1 = new PointF(x1, y1);
        PointF point2 = new PointF(x2, y2);
        lastAngle = angleBetween(point1, point2);
    }

    /**
     * Returns 1 for top-left, 2 for top-right, 4 for bottom-right, 3 for bottom-left, 5 for inside
     * the box and 0 for a miss. Corners are checked in that order, so when two lie within the
     * radius the earlier one wins. Without a transform it returns 0 and leaves the gesture state
     * unchanged.
     */
    public int hitTest(final float touchx, final float touchy) 
    {
        int result = 0;

        final float cx = touchx;
        final float cy = touchy;

        toIntRect();
        float xo = (cropRect.left + cropRect.right) / 2F;
        float yo = (cropRect.top + cropRect.bottom) / 2F;

        if (transform != null) 
        {
            PointF tcenter = mapPoint(cx, cy, transform.getDisplayInverse());
            PointF icenter = mapPoint(xo, yo, transform.getUserMatrix());

            // Seeds the rotation baseline with the angle of the touch around the crop centre, in
            // the space after the user matrix, which is the same space rotateByTouch uses.
            lastAngle = angleBetween(new PointF(tcenter.x, tcenter.y), new PointF(icenter.x, icenter.y));

            Matrix ccm = new Matrix();

            // Starting from identity, the two concats give display × user, so a crop-space point
            // moves first by the user matrix and then by the display matrix into touch
            // coordinates.
            ccm.setConcat(transform.getUserMatrix(), ccm);
            ccm.setConcat(transform.getDisplayMatrix(), ccm);

            PointF tl = mapPoint(cropRect.left, cropRect.top, ccm);
            PointF tr = mapPoint(cropRect.right, cropRect.top, ccm);
            PointF br = mapPoint(cropRect.right, cropRect.bottom, ccm);
            PointF bl = mapPoint(cropRect.left, cropRect.bottom, ccm);

            if (distance(cx, cy, tl.x, tl.y) < SNAP_RADIUS) 
            {
                result = 1;
            } 
            else if (distance(cx, cy, tr.x, tr.y) < SNAP_RADIUS) 
            {
                result = 2;
            } 
            else if (distance(cx, cy, br.x, br.y) < SNAP_RADIUS) 
            {
                result = 4;
            } 
            else if (distance(cx, cy, bl.x, bl.y) < SNAP_RADIUS) 
            {
                result = 3;
            } 
            else 
            {
                RectF mappedRect = new RectF();
                ccm.mapRect(mappedRect, cropRect);

                // The test uses the bounding box of the mapped rectangle, so when the box is
                // rotated, a touch outside its corners but inside those bounds still counts as a
                // move.
                if (result == 0 && mappedRect.contains(cx, cy))
                {
                    result = 5;
                }
            }

            // Cleared so the first move after a new touch only stores a distance, instead of
            // scaling by a ratio to an older value.
            lastDistance = 0.0F;
        }

        return result;
    }
    
    /**
     * edge is a code from hitTest; when a second finger is down it is ignored and pinchResize runs
     * instead.
     */
    public void onTouchMove(boolean multiTouched, final int edge, final float oldx, final float oldy, final float touchx, final float touchy, float secondX, float secondY) 
    {
        toIntRect();

        if (multiTouched) 
        {
            pinchResize(touchx, touchy, secondX, secondY);
        } 
        else 
        {
            if (edge == 0)
                return;

            if (edge == 5) 
            {
                // oldx and oldy go to translateUser unchanged.
                translateByTouch(oldx, oldy);
            } 
            else 
            {
                // Code 4, the bottom-right handle, both rotates and scales; codes 1 to 3 only
                // scale.
                if (4 == edge) 
                {
                    rotateByTouch(touchx, touchy);
                } 
                else if (1 == edge || 2 == edge || 3 == edge) 
                {
                    resizeByTouch(touchx, touchy);
                }
            }
        }
    }

    /**
     * Gives the direction from center to point in degrees, growing counterclockwise from straight
     * up on screen (y grows downward). A point directly right gives asin(1) = 90 and, with dy 0,
     * 360 − 90 = 270; directly left gives 90; directly below gives 180; directly above gives 360.
     */
    public float angleBetween(PointF point, PointF center) 
    {
        float angle = 0;

        float dx = point.x - center.x;
        float dy = point.y - center.y;

        double len = Math.sqrt(dx * dx + dy * dy);

        double sin = dx / len;

        // Clamped because rounding can push the ratio slightly past ±1, where asin returns NaN.
        if (sin > 1)
            sin = 1;
        else if (sin < -1)
            sin = -1;

        float degrees = (float)(Math.asin(sin) * 180.0 / Math.PI);

        // The first matching branch wins, so a point on an axis takes the earlier case.
        if (dx >= 0 && dy <= 0)
            angle = 360.0f - degrees;
        else if (dx <= 0 && dy <= 0)
            angle = -degrees;
        else if ((dx <= 0 && dy >= 0) || (dx >= 0 && dy >= 0))
            angle = 180.0f + degrees;

        return angle;
    }

    private float distance(float x1, float y1, float x2, float y2) 
    {
        float dx = x1 - x2;
        float dy = y1 - y2;

        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public PointF mapPoint(float x, float y, Matrix matrix) 
    {
        float[] result = new float[] 
        { 
            x, y 
        };

        matrix.mapPoints(result);

        return new PointF(result[0], result[1]);
    }

    /**
     * Maps both fingers out of display space, then applies a rotation step and a scale step, both
     * around the crop centre as placed by the user matrix.
     */
    void pinchResize(final float x1, final float y1, final float x2, final float y2) 
    {
        if (transform != null) {
            float cx = (cropRect.left + cropRect.right) / 2.0F;
            float cy = (cropRect.top + cropRect.bottom) / 2.0F;

            PointF t1 = mapPoint(x1, y1, transform.getDisplayInverse());
            PointF t2 = mapPoint(x2, y2, transform.getDisplayInverse());

            // angle
            PointF tcenter = mapPoint(cx, cy, transform.getUserMatrix());
            float angle = angleBetween(new PointF(t1.x, t1.y), new PointF(t2.x, t2.y));
            // With lastAngle 90 and angle 80, the user matrix rotates by 10 degrees.
            float tangle = lastAngle - angle;
            transform.rotateUser(tangle, tcenter.x, tcenter.y);
            
            lastAngle = angle;

            // zoom
            float length = distance(t1.x, t1.y, t2.x, t2.y);

            if (lastDistance != 0.0F) 
            {
                // Fingers moving from 100 to 120 units apart give 1.2. Growth is skipped while
                // isTooLarge holds, shrinking while isTooSmall holds; both check the size before
                // this step is applied.
                float scale = length / lastDistance;

                if (scale > 1) 
                {
                    if (isTooLarge()) 
                    {
                        scale = 1.0F;
                    }

                    transform.scaleUser(scale, scale, tcenter.x, tcenter.y);
                } 
                else 
                {
                    if (isTooSmall()) {
                        scale = 1.0F;
                    }

                    transform.scaleUser(scale, scale, tcenter.x, tcenter.y);
                }
            }

            // Stored even when the scale was forced to 1, so the next step measures from the
            // current spread.
            lastDistance = length;
        }
    }

    /**
     * Scales uniformly by how far the touch has moved from the crop centre; with lastDistance 200
     * and a new distance of 250, the user matrix scales by 1.25 around that centre.
     */
    void resizeByTouch(final float touchx, final float touchy) 
    {
        if (transform != null){            
            float cx = (cropRect.left + cropRect.right) / 2.0F;
            float cy = (cropRect.top + cropRect.bottom) / 2.0F;

            PointF currentImage = mapPoint(touchx, touchy, transform.getDisplayInverse());
            PointF currentCenter = mapPoint(cx, cy, transform.getUserMatrix());

            float currentDist = distance(currentImage.x, currentImage.y, currentCenter.x, currentCenter.y);

            if (lastDistance != 0.0F) 
            {
                float scale = currentDist / lastDistance;

                if (scale > 1) 
                {
                    if (isTooLarge()) 
                    {
                        scale = 1.0F;
                    }

                    transform.scaleUser(scale, scale, currentCenter.x, currentCenter.y);
                } 
                else 
                {
                    if (isTooSmall()) 
                    {
                        scale = 1.0F;
                    }

                    transform.scaleUser(scale, scale, currentCenter.x, currentCenter.y);
                }
            }

            lastDistance = currentDist;
        }
    }

    /**
     * Combines an angle step against lastAngle with the same distance-ratio scaling as
     * resizeByTouch, so dragging the bottom-right handle turns and resizes the box together.
     */
    void rotateByTouch(final float touchx, final float touchy) 
    {
        if (transform != null) 
        {
            float cx = (cropRect.left + cropRect.right) / 2.0F;
            float cy = (cropRect.top + cropRect.bottom) / 2.0F;

            PointF currentImage = mapPoint(touchx, touchy, transform.getDisplayInverse());
            PointF currentCenter = mapPoint(cx, cy, transform.getUserMatrix());

            float currentAngle = angleBetween(new PointF(currentImage.x, currentImage.y), new PointF(currentCenter.x, currentCenter.y));
            
            float tangle = lastAngle - currentAngle;
            transform.rotateUser(tangle, currentCenter.x, currentCenter.y);

            lastAngle = currentAngle;

            float currentDist = distance(currentImage.x, currentImage.y, currentCenter.x, currentCenter.y);

            if (lastDistance != 0.0F) 
            {
                float scale = currentDist / lastDistance;

                if (scale > 1) 
                {
                    if (isTooLarge()) 
                    {
                        scale = 1.0F;
                    }

                    transform.scaleUser(scale, scale, currentCenter.x, currentCenter.y);
                } 
                else 
                {
                    if (isTooSmall()) 
                    {
                        scale = 1.0F;
                    }

                    transform.scaleUser(scale, scale, currentCenter.x, currentCenter.y);
                }
            }

            lastDistance = currentDist;
        }
    }


    /**
     * Requires a non-null transform; the invalidate makes the host view redraw after the move.
     */
    void translateByTouch(float touchx, float touchy) 
    {
        transform.translateUser(touchx, touchy);
        hostView.invalidate();
    }
    
    /**
     * Called when bitmap or crop rect change
     * 
     * @param bitmap
     * @param canvasMatrix
     * @param targetRect
     * @param cropRect
     */
    public void setup( Bitmap bitmap, Matrix canvasMatrix, RectF targetRect, RectF cropRect, boolean keepAspect) 
    {
        // baseMatrix is a copy, but cropRect and targetRect are kept by reference, so later
        // changes the caller makes to those objects show up in draw and hitTest.
        baseMatrix = new Matrix(canvasMatrix);
        this.bitmap = bitmap;
        this.cropRect = cropRect;
        imageRect = targetRect;

        this.keepAspect = keepAspect;
        // For example, a 400 by 300 crop gives 1.333.
        this.aspectRatio = this.cropRect.width() / this.cropRect.height();

        overlayPaint.setARGB(125, 50, 50, 50);

        if (transform != null) {
            // For example, 3 / 2 = 1.5 at display scale 2.
            outlinePaint.setStrokeWidth(3.0F / transform.getDisplayScale());

        } else {
            outlinePaint.setStrokeWidth(3.0F);
        }

        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setAntiAlias(true);

        // Set directly rather than through setDragMode, so no invalidate is issued here.
        dragMode = DragMode.None;
    }
}
