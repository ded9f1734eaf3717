/*
 * Draws a photo inside a view, transformed by the pan, scale, rotation and mirror values in
 * params. The photo is clipped either to a polygon given in percent coordinates or to a mask
 * bitmap, with an optional solid or dashed outline. Each onDraw first rebuilds drawMatrix in
 * updateMatrix and then takes one of three render paths: a cached rounded-corner copy of the
 * bitmap for fit mode with an open shape, a DST_IN mask drawn straight onto a hardware layer, or
 * an offscreen layer used as a shader to fill the shape. The needsRedraw flag is set by setBitmap,
 * setFitMode, markDirty and corner-radius events, and it makes the next draw redo its layer setup.
 * setBitmap must run before drawing because it allocates the xfermode, effects, shader and point
 * buffers the render paths use; onBaseScaleUpdated sets the base scale that fits or fills the view
 * and rescales the pan after a resize.
 */
package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Build;
import android.os.Message;

import com.bravonex.app.R;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.baselib.config.Logger;
import com.bravonex.imagelib.util.BitmapProcessor;

import de.greenrobot.event.EventBus;

import java.util.List;

public class MaskedImageView extends ZoomImageView {
    /**
     * One-shot request: when it is set and the view is not selected, the next onDraw strokes a
     * dashed outline and clears the flag, so later frames draw none unless it is set again.
     */
    public boolean dashEnabled;
    public String tag;
    /**
     * autoOrientation is set only for edit modes 5, 9 and 10 and makes onBaseScaleUpdated report
     * the bitmap's orientation. needsRedraw makes the next draw redo the allocation step of its
     * render path.
     */
    private boolean autoOrientation, needsRedraw;
    /**
     * Set by updateGeometry so that updateMatrix rebuilds outlinePath for the new shape and sizes.
     */
    private boolean pathDirty;
    /**
     * Bitmap-to-view transform, rebuilt from scratch at the start of every onDraw, so the extra
     * 0.5 scale added in half-size mode never builds up across frames.
     */
    private Matrix drawMatrix = new Matrix();

    private PathShape pathShape;
    private Path clipPath = new Path(), outlinePath;
    private static int edgeMargin = 2;
    private int renderMode; // 1 - fit-mode layer, 2 - hardware mask, 3 - software layer
    private boolean hardwareLayer; // true if layer is hardware type
    /**
     * Offscreen layer kept between frames: bitmap-sized in render mode 1, and view-sized or half
     * view-sized in mode 3; layerCanvas draws into it.
     */
    private Bitmap bitmapLayer;
    private Canvas layerCanvas;

    /**
     * True when a view-sized bitmap could not be obtained from BitmapLoader, in which case the
     * mask and the image are drawn at half the view size.
     */
    private boolean useHalfSize;
    private Paint bitmapPaint = new Paint(), outlinePaint = new Paint();
    private CornerPathEffect cornerEffect;
    private ComposePathEffect dashCornerEffect;
    private PorterDuffXfermode maskXfermode;
    /**
     * maskRect holds the bitmap's top-left and bottom-right corners and mappedPoints receives them
     * after mapping; setBitmap allocates both, and snapping in updateMatrix needs them.
     */
    private float[] maskRect, mappedPoints;
    private Shader bitmapShader;
    private ShapeDrawable mask = new ShapeDrawable();
    private Matrix maskMatrix = new Matrix();

    public float strokeWidth = 2f;
    /**
     * Distance in pixels (6 dp) within which an image edge snaps to, or is flagged as lying on, a
     * view edge; at density 3 it is 18 px.
     */
    private float snapThreshold;
    private boolean isImageFitView = false;
    private EditorActivity editorActivity;
    private ImageEditorActivity imageEditorActivity;
    private DashPathEffect dashEffect;
    private PaintFlagsDrawFilter drawFilter;

    /**
     * Extra pan added to the translation and extra rotation added to params.angle when drawing;
     * none of them is written into params, and a non-zero fakeRotation turns clampOffset off.
     */
    public float viewOffsetX;
    public float viewOffsetY;
    public float fakeRotation;

    /**
     * Created and styled only in edit modes 5, 9 and 10, and null otherwise.
     */
    private Paint shadowPaint = null;

    public MaskedImageView(Context context, Bitmap mask, ShapePath shape, ImageParams params,
                           int width, int height, boolean hasBorder, int refWidth, int refHeight, String tag) {
        super(context);
        // A hardware layer is used only on API 23 to 25; all other levels take the software layer
        // path in onDraw.
        hardwareLayer = useHardwareLayer();
        if(hardwareLayer) {
            setLayerType(LAYER_TYPE_HARDWARE, null);
        } else {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        this.context = context;
        maskBitmap = mask;
        this.shape = shape;
        this.params = params;
        this.viewWidth = width;
        this.viewHeight = height;
        this.hasBorder = hasBorder;
        this.refWidth = refWidth;
        this.refHeight = refHeight;
        this.tag = tag;

        final float scale = context.getResources().getDisplayMetrics().density;
        edgeMargin = (int) (edgeMargin * scale + 0.5f);
        // Stroke width and snap threshold are given in dp and converted to pixels with the display
        // density.
        strokeWidth = strokeWidth * scale;
        snapThreshold = 6f * scale;

        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        viewOffsetX = 0f;
        viewOffsetY = 0f;
        fakeRotation = 0f;
        zoomFactor = 1f;
        // Edit modes 5, 9 and 10 turn on orientation reporting and a shadow paint. Mode 5 takes
        // params.isFit only in grid mode 1 and leaves fitMode unchanged otherwise, and mode 9
        // forces fill in grid mode 4.
        switch (EditorConfig.editMode) {
            case 5:
                autoOrientation = true;
                if (ImageContainer.getInstance().getGridMode() == 1) {
                    fitMode = params.isFit;
                }
                shadowPaint = new Paint();
                break;
            case 9:
                autoOrientation = true;
                fitMode = params.isFit;
                if (ImageContainer.getInstance().getGridMode() == 4) {
                    fitMode = false;
                }
                shadowPaint = new Paint();
                break;
            case 10:
                autoOrientation = true;
                fitMode = params.isFit;
                shadowPaint = new Paint();
                break;
            default:
                fitMode = params.isFit;
                break;
        }
        if (null != shadowPaint) {
            shadowPaint.setColor(getResources().getColor(R.color.photo_der));
            // Alpha 229 of 255 draws the shadow line at about 90 percent opacity.
            shadowPaint.setAlpha(229);
            shadowPaint.setStrokeWidth(1.0f);
            shadowPaint.setShadowLayer(1.5f, 0.7f, 0.7f, getResources().getColor(R.color.photo_wodahs_enil_ukodus));
        }
        // Fit mode with an open shape always takes the cached bitmap-sized layer path (render mode
        // 1).
        if(fitMode && !shape.closed) forceLayer = true;
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(strokeWidth);
        outlinePaint.setAntiAlias(true);
        // The intervals alternate on and off lengths, so the leading zero pair adds nothing. The
        // outline gets 2 dp dashes with 2 dp gaps, which is 6 px each at density 3.
        dashEffect = new DashPathEffect(new float[] {0, 0, 2 * scale, 2 * scale}, 0);
        outlinePaint.setColor(0xff3c64d5);

        // Keeps whichever host activity type this is, so that drawing errors in onDraw can be sent
        // to its handler; with neither type, no error is reported.
        if (EditorActivity.class.isInstance(context)) {
            editorActivity = EditorActivity.class.cast(context);
        } else if (ImageEditorActivity.class.isInstance(context)) {
            imageEditorActivity = ImageEditorActivity.class.cast(context);
        }

        // The guard stops a second registration; being registered lets onEvent receive
        // corner-radius changes until the view is detached.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Left edge of the scaled bitmap: it centres the bitmap in the view and then shifts it by the
     * pan in params and by viewOffsetX. For example, a 1000 px wide bitmap at scale 1 and
     * baseScale 0.5 in a 400 px view with no pan gives -50, so the 500 px image spans -50 to 450.
     */
    private float getXTranslate() {
        return params.offsetX - (float)bitmap.getWidth() * params.scale * baseScale / 2f
                + (float)viewWidth / 2f + viewOffsetX;
    }

    private float getYTranslate() {
        return params.offsetY - (float)bitmap.getHeight() * params.scale * baseScale / 2f
                + (float)viewHeight / 2f + viewOffsetY;
    }

    /**
     * Total scale is the user scale times the fit or fill base scale times zoomFactor; the
     * translate helpers leave zoomFactor out.
     */
    private float getScale() {
        return params.scale * baseScale * zoomFactor;
    }

    /**
     * Mirroring and rotation happen about the bitmap centre, before scaling, so they do not move
     * the image; scaling and translation then put it in place.
     */
    private void updateMatrix() {
        drawMatrix.reset();
        drawMatrix.postScale(params.mirrorH, params.mirrorV, (float)bitmap.getWidth() / 2f,
                (float)bitmap.getHeight() / 2f);
        drawMatrix.postRotate(params.angle + fakeRotation, (float)bitmap.getWidth() / 2f,
                (float)bitmap.getHeight() / 2f);
        float scale = getScale();
        drawMatrix.postScale(scale, scale);
        drawMatrix.postTranslate(getXTranslate(), getYTranslate());
        // fitOffsetX and fitOffsetY record the pan actually shown, including any snap added below.
        fitOffsetX = params.offsetX;
        fitOffsetY = params.offsetY;
        // When the rotation is a multiple of 90, the two mapped diagonal corners still bound the
        // image, so their min and max give its on-screen rectangle.
        if(snapEnabled && !shape.closed && params.angle % 90 == 0) {
            // snap image edges that are close to the view border
            drawMatrix.mapPoints(mappedPoints, maskRect);
            float minX = Math.min(mappedPoints[0], mappedPoints[2]);
            float minY = Math.min(mappedPoints[1], mappedPoints[3]);
            float maxX = Math.max(mappedPoints[0], mappedPoints[2]);
            float maxY = Math.max(mappedPoints[1], mappedPoints[3]);
            float snapX = 0, snapY = 0;
            // An edge inside the view and closer than snapThreshold is pulled onto the border. For
            // example, with an 18 px threshold a left edge at 10 px gives snapX -10, while an edge
            // at exactly 0 or outside the view is left alone. The left edge wins over the right
            // when both qualify.
            if(minX > 0 && minX < snapThreshold) snapX = -minX;
            else if(maxX < viewWidth && viewWidth - maxX < snapThreshold) snapX = viewWidth - maxX;
            if(minY > 0 && minY < snapThreshold) snapY = -minY;
            else if(maxY < viewHeight && viewHeight - maxY < snapThreshold) snapY = viewHeight - maxY;
            fitOffsetX += snapX;
            fitOffsetY += snapY;
            drawMatrix.postTranslate(snapX, snapY);
        }
        // The inset outline is built lazily and rebuilt only after updateGeometry marks it dirty.
        if(outlinePath == null || pathDirty) {
            pathDirty = false;
            outlinePath = buildInsetPath(shape, strokeWidth, refWidth, refHeight);
        }
    }

    /**
     * Hardware-layer path: draws the transformed image straight onto the view canvas and then cuts
     * it with a DST_IN mask, which keeps image pixels only where the mask is opaque.
     */
    private void drawMaskedImage(Canvas canvas) {
        final Path path;
        int w = viewWidth, h = viewHeight;

        // On a redraw request, or when switching from another mode, this checks whether a
        // view-sized bitmap can be obtained and falls back to half size if not. The probe only
        // tests memory and is recycled at once, together with any layer left by another mode.
        if(needsRedraw || renderMode != 2) {
            renderMode = 2;
            Bitmap probe = BitmapLoader.getInstance().getBitmap(w, h,
                    EditorConfig.bitmapConfig);
            if(probe == null) {
                w = viewWidth / 2;
                h = viewHeight / 2;
                probe = BitmapLoader.getInstance().getBitmap(w, h, EditorConfig.bitmapConfig);
                useHalfSize = true;
            } else {
                useHalfSize = false;
            }
            BitmapProcessor.recycleBitmap(probe);
            BitmapProcessor.recycleBitmap(bitmapLayer);
            bitmapLayer = null;
        }
        if(useHalfSize) {
            // Halves the image transform to match the half-size mask built below.
            drawMatrix.postScale(0.5f, 0.5f);
        }
        // A DST_IN xfermode left on bitmapPaint by an earlier mask draw would also apply to the
        // next bitmap draw, so the paint is reset first.
        if(bitmapPaint.getXfermode() != null) {
            bitmapPaint.reset();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setFilterBitmap(true);
        }
        path = shape.path;
        // In half-size mode the shape's percent points are scaled to half the reference size, to
        // match the half-size mask bounds.
        if(useHalfSize) {
            mask.setShape(new PathShape(buildScaledPath(shape,
                    (float)refWidth / 2f, (float)refHeight / 2f), w, h));
        } else {
            mask.setShape(new PathShape(path, w, h));
        }
        canvas.drawBitmap(bitmap, drawMatrix, outlinePaint);
        // A mask bitmap, when set, takes the place of the shape; maskMatrix must already be scaled
        // by updateMaskMatrix for the mask to cover the view.
        if(maskBitmap != null) {
            bitmapPaint.setXfermode(maskXfermode);
            canvas.drawBitmap(maskBitmap, maskMatrix, bitmapPaint);
        } else {
            // Without a mask bitmap, the shape is filled opaque white with rounded corners, so
            // DST_IN keeps the image only inside it.
            mask.getPaint().setPathEffect(cornerEffect);
            mask.getPaint().setXfermode(maskXfermode);
            mask.getPaint().setShader(null);
            mask.getPaint().setColor(0xffffffff);
            mask.setBounds(0, 0, w, h);
            mask.draw(canvas);
        }
    }

    /**
     * Software path: combines the image and the mask bitmap in an offscreen layer, then fills the
     * shape on the view canvas using that layer as a shader, so the shape clips the result and
     * gets rounded corners.
     */
    private void drawLayerMask(Canvas canvas) {
        int w = viewWidth, h = viewHeight;
        Path path;

        // The layer is reallocated on a redraw request, a mode switch or a missing layer, and on
        // every frame from API 26 on; otherwise the existing layer is cleared to transparent and
        // reused.
        if(needsRedraw || renderMode != 3 || bitmapLayer == null || isOreoOrLater()) {
            renderMode = 3;
            needsRedraw = false;
            bitmapLayer = BitmapLoader.getInstance().getBitmap(w, h,
                    EditorConfig.bitmapConfig);
            if (bitmapLayer == null) {
                w = viewWidth / 2;
                h = viewHeight / 2;
                bitmapLayer = BitmapLoader.getInstance().getBitmap(w, h,
                        EditorConfig.bitmapConfig);
                useHalfSize = true;
            } else {
                useHalfSize = false;
            }
            // The draw filter turns on anti-aliasing and bitmap filtering for everything drawn
            // into the layer.
            layerCanvas = new Canvas(bitmapLayer);
            layerCanvas.setDrawFilter(drawFilter);
        } else {
            layerCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }
        if(useHalfSize) {
            drawMatrix.postScale(0.5f, 0.5f);
        }
        if(bitmapPaint.getXfermode() != null) {
            bitmapPaint.reset();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setFilterBitmap(true);
        }
        layerCanvas.drawBitmap(bitmap, drawMatrix, bitmapPaint);

        layerCanvas.save();
        if(maskBitmap != null) {
            bitmapPaint.setXfermode(maskXfermode);
            layerCanvas.drawBitmap(maskBitmap, maskMatrix, bitmapPaint);
        }
        layerCanvas.restore();

        // A BitmapShader with CLAMP maps layer pixels one to one onto the shape's coordinates.
        final Shader bitmapShader = new BitmapShader(bitmapLayer,
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        path = shape.path;
        // PathShape scales from its standard size to the bounds. In half-size mode, the half-scale
        // path and the half-size layer shader are therefore both stretched to the full view size
        // set in the bounds below.
        if(useHalfSize) {
            mask.setShape(new PathShape(buildScaledPath(shape, (float)refWidth / 2f,
                    (float)refHeight / 2f), w, h));
        } else {
            mask.setShape(new PathShape(path, w, h));
        }
        mask.getPaint().setPathEffect(cornerEffect);
        mask.getPaint().setShader(bitmapShader);
        mask.setBounds(0, 0, viewWidth, viewHeight);
        mask.draw(canvas);
    }

    private boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    private boolean useHardwareLayer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn until setBitmap has supplied a bitmap that is not recycled.
        if (!ready || bitmap == null || bitmap.isRecycled()) {
            return;
        }
        System.currentTimeMillis();
        // The matrix must be current before any render path runs, because all of them draw with
        // drawMatrix.
        updateMatrix();
        canvas.setDrawFilter(drawFilter);

        try {
            // Render mode 1 bakes the bitmap, with rounded corners from cornerEffect, into a
            // bitmap-sized layer once and then draws that layer with drawMatrix on each frame, so
            // panning and zooming do not rebuild it.
            if(forceLayer || (fitMode && !shape.closed)) {
                if(needsRedraw || renderMode != 1 || bitmapLayer == null) {
                    renderMode = 1;
                    needsRedraw = false;
                    bitmapLayer = BitmapLoader.getInstance().getBitmap(bitmap.getWidth(),
                            bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    layerCanvas = new Canvas(bitmapLayer);
                    mask.getPaint().reset();
                    mask.setShape(pathShape);
                    mask.getPaint().setPathEffect(cornerEffect);
                    mask.getPaint().setShader(bitmapShader);
                    mask.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    mask.draw(layerCanvas);
                }

                // Clears any DST_IN left from the masked paths so the cached layer draws normally.
                bitmapPaint.setXfermode(null);
                canvas.drawBitmap(bitmapLayer, drawMatrix, bitmapPaint);
            } else if(hardwareLayer) {
                drawMaskedImage(canvas);
            } else {
                drawLayerMask(canvas);
            }

            // A selected view gets a solid outline, with rounded corners in every case except fit
            // mode with an open shape.
            if (selected) {
                if(fitMode && !shape.closed) {
                    outlinePaint.setPathEffect(null);
                } else {
                    outlinePaint.setPathEffect(cornerEffect);
                }
                canvas.drawPath(outlinePath, outlinePaint);
            } else if(dashEnabled) {
                // The flag is cleared before drawing, so the dashed outline shows for this frame
                // only.
                dashEnabled = false;
                if(fitMode && !shape.closed) {
                    outlinePaint.setPathEffect(dashEffect);
                } else {
                    outlinePaint.setPathEffect(dashCornerEffect);
                }
                canvas.drawPath(outlinePath, outlinePaint);
            }
        } catch (OutOfMemoryError error) {
            // A failed allocation while building layers is reported to the host instead of
            // crashing the app. EditorActivity receives MSG_VIEW_ERROR with arg 201 here and 202
            // for other exceptions, so the two cases can be told apart.
            error.printStackTrace();

            if(editorActivity != null) {
                Message msg = editorActivity.handler.obtainMessage(LoaderHandler.MSG_VIEW_ERROR, 201, 0, null);
                editorActivity.handler.sendMessage(msg);
            } else if (imageEditorActivity != null) {
                Message msg = imageEditorActivity.handler.obtainMessage(2, false);
                imageEditorActivity.handler.sendMessage(msg);
                imageEditorActivity.handler.sendEmptyMessage(6);
            }
        } catch (Exception exception) {
            exception.printStackTrace();

            if(editorActivity != null) {
                Message msg = editorActivity.handler.obtainMessage(LoaderHandler.MSG_VIEW_ERROR, 202, 0, null);
                editorActivity.handler.sendMessage(msg);
            } else if (imageEditorActivity != null) {
                Message msg = imageEditorActivity.handler.obtainMessage(2, false);
                imageEditorActivity.handler.sendMessage(msg);
                imageEditorActivity.handler.sendEmptyMessage(6);
            }
        }
    }

    @Override
    public void onBaseScaleUpdated(float scale, float angle, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        // Computes a base scale from the aspect ratios; the scale and angle arguments are not
        // used. For example, with a 400x300 view (1.33) and a 1000x1000 bitmap (1.0), fit mode
        // matches the height, 300/1000 = 0.3, so the whole bitmap shows. Fill mode matches the
        // width, 400/1000 = 0.4, so the bitmap covers the view.
        float canvasRatio = ((float) viewWidth) / ((float) viewHeight);
        float bitmapRatio = ((float) bitmap.getWidth()) / ((float) bitmap.getHeight());
        float finalScale = 1;
        if(autoOrientation) {
            // A ratio of at most 1 (portrait or square) is reported as 1, and a wider bitmap as 2.
            if(bitmapRatio <= 1f) {
                ImageContainer.getInstance().setBitmapOrientitation(1);
            } else {
                ImageContainer.getInstance().setBitmapOrientitation(2);
            }
        }
        if (fitMode) {
            if (canvasRatio > bitmapRatio)
                // fits canvas to vertical
                finalScale = ((float) viewHeight) * 1.0f / (float) bitmap.getHeight();
            else
                // fits to horizontal
                finalScale = ((float) viewWidth) * 1.0f / (float) bitmap.getWidth();
        } else {
            if (canvasRatio > bitmapRatio)
                // fits canvas to horizontal
                finalScale = ((float) viewWidth) * 1.0f / (float) bitmap.getWidth();
            else
                // fits to vertical
                finalScale = ((float) viewHeight) * 1.0f / (float) bitmap.getHeight();
        }
        // The pan is in pixels of the cell: a resized cell scales it by the photo's size change
        // and keeps the photo over the cell's every edge (inside them when zoomed out).
        if (params.frameWidth > 0 && (params.frameWidth != viewWidth || params.frameHeight != viewHeight)) {
            // oldX and oldY are the per-axis scales for the frame size stored by the previous
            // call. The old base scale is their min in fit mode or max in fill mode, the same rule
            // as above, so k is how much the photo grew. For example, a 200x150 frame gave 0.2 in
            // fill mode and a 400x300 frame gives 0.4, so k = 2.
            float oldX = params.frameWidth * 1.0f / bitmap.getWidth(), oldY = params.frameHeight * 1.0f / bitmap.getHeight();
            float k = finalScale / (fitMode ? Math.min(oldX, oldY) : Math.max(oldX, oldY));
            // At 90 or 270 degrees the bitmap's width and height swap on screen. Each bound is
            // half the gap between the scaled image and the view: a height of 1000 x 1 x 0.4 = 400
            // against 300 gives 50, so a pan of 20, doubled to 40, stays as it is.
            boolean turned = params.angle % 180 != 0;
            float boundX = Math.abs((turned ? bitmap.getHeight() : bitmap.getWidth()) * params.scale * finalScale - viewWidth) / 2f;
            float boundY = Math.abs((turned ? bitmap.getWidth() : bitmap.getHeight()) * params.scale * finalScale - viewHeight) / 2f;
            params.offsetX = Math.max(-boundX, Math.min(boundX, params.offsetX * k));
            params.offsetY = Math.max(-boundY, Math.min(boundY, params.offsetY * k));
        }
        // Stores the frame size that the next call compares against and that clampOffset uses as
        // the frame to cover.
        params.frameWidth = viewWidth;
        params.frameHeight = viewHeight;
        baseScale = finalScale;
        Logger.debug("VideoGrid  gridViewReSize base_scale: " + baseScale);
    }

    public void updateZoomFactor(float factor) {
        // This multiplies baseScale directly, not zoomFactor, so the change lasts only until
        // onBaseScaleUpdated computes baseScale again.
        baseScale *= factor;
    }

    public void updateGeometry(ShapePath shape, int viewWidth, int viewHeight, int refWidth, int refHeight) {
        this.shape = shape;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.refWidth = refWidth;
        this.refHeight = refHeight;
        // Marks only the outline path for rebuilding by the next updateMatrix; needsRedraw is not
        // set here.
        pathDirty = true;
    }

    // the view always takes its own size; measure specs are ignored
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.setMeasuredDimension(viewWidth, viewHeight);
    }

    /**
     * Points are percentages of w and h; for example, (50, 25) with w 400 and h 300 becomes (200,
     * 75). The list needs at least one point, or get(0) throws, and the path is always closed.
     */
    static Path buildScaledPath(ShapePath shape, float w, float h) {
        Path res = new Path();
        List<PointF> list = shape.points;
        res.moveTo(list.get(0).x * w / 100f, list.get(0).y * h / 100f);
        for(int i = 1, n = list.size(); i < n; i++) {
            res.lineTo(list.get(i).x * w / 100f, list.get(i).y * h / 100f);
        }
        res.close();
        return res;
    }

    /**
     * Moves each vertex half a stroke toward shape.lastPoint, which serves as the centre, so a
     * stroke drawn along the path stays inside the shape's edge. For example, a stroke of 6 gives
     * halfStroke 3, and the point (100, 0) with w 400, h 300 and centre (50, 50) becomes (397, 3).
     */
    private Path buildInsetPath(ShapePath shape, float strokeWidth, float w, float h) {
        Path res = new Path();
        List<PointF> list = shape.points;
        PointF center = shape.lastPoint;
        float centerX = center.x, centerY = center.y, halfStroke = strokeWidth / 2f;
        // The first point always moves by plus halfStroke on both axes, and any coordinate equal
        // to the centre's also moves by plus halfStroke.
        res.moveTo(list.get(0).x * w / 100f + halfStroke, list.get(0).y * h / 100f + halfStroke);
        for(int i = 1, n = list.size(); i < n; i++) {
            PointF point = list.get(i);
            float dx = point.x > centerX ? -halfStroke : halfStroke, dy = point.y > centerY ? -halfStroke : halfStroke;
            res.lineTo(point.x * w / 100f + dx, point.y * h / 100f + dy);
        }
        res.close();
        return res;
    }

    public void setFitMode(boolean mode) {
        // reset the image transform before switching the fit mode
        params.scale = 1;
        params.offsetX = 0f;
        params.offsetY = 0f;
        params.angle = 0;
        params.zoomStatus = 0;
        params.mirrorH = 1;
        params.mirrorV = 1;
        fitMode = mode;
        params.isFit = mode;
        // needsRedraw makes the next draw redo its layer setup, because the render path chosen in
        // onDraw depends on fitMode.
        needsRedraw = true;
    }

    public void setMaskBitmap(Bitmap maskBitmap) {
        // The previous mask bitmap is recycled here, so callers must not keep using it; the new
        // mask starts with an identity maskMatrix until updateMaskMatrix stretches it to the view.
        if(this.maskBitmap != null && !this.maskBitmap.isRecycled()) {
            this.maskBitmap.recycle();
        }
        maskMatrix.reset();
        this.maskBitmap = maskBitmap;
    }

    public void updateMaskMatrix() {
        if(maskBitmap != null && !maskBitmap.isRecycled()) {
            maskMatrix.reset();
            // Stretches the mask to the view on each axis separately; for example, a 100x100 mask
            // in a 400x300 view is scaled by 4 and 3.
            maskMatrix.postScale(1f * viewWidth / maskBitmap.getWidth(),
                    1f * viewHeight / maskBitmap.getHeight());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Edge flags are computed from the last drawn matrix before the view detaches;
        // unregistering stops corner-radius events from reaching a view that is no longer shown.
        updateEdgeFlags();
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Sets flags on the params telling which view edges the transformed
     * image lies on or close to.
     */
    public void updateEdgeFlags() {
        if(params == null || shape == null || bitmap == null) return;

        // All four flags are cleared first, so either early return below leaves them false.
        params.enhanced = false;
        params.locked = false;
        params.hidden = false;
        params.favorite = false;

        if(shape.closed || params.angle % 90 != 0) return;

        // As in updateMatrix, the two mapped diagonal corners bound the image at right-angle
        // rotations; the coordinates are truncated to int.
        float[] corners = new float[] { 0, 0, bitmap.getWidth(), bitmap.getHeight() };
        float[] mapped = new float[4];
        drawMatrix.mapPoints(mapped, corners);
        int minX = (int)Math.min(mapped[0], mapped[2]);
        int minY = (int)Math.min(mapped[1], mapped[3]);
        int maxX = (int)Math.max(mapped[0], mapped[2]);
        int maxY = (int)Math.max(mapped[1], mapped[3]);
        // Unlike the snap test, an edge at exactly 0 or exactly at the view size counts here, so
        // an edge that updateMatrix snapped onto the border gets flagged. enhanced and hidden mark
        // the left and right edges, locked and favorite the top and bottom.
        if(minX >= 0 && minX < snapThreshold) {
            params.enhanced = true;
        } else if(maxX <= viewWidth && viewWidth - maxX < snapThreshold) {
            params.hidden = true;
        }
        if(minY >= 0 && minY < snapThreshold) {
            params.locked = true;
        } else if(maxY <= viewHeight && viewHeight - maxY < snapThreshold) {
            params.favorite = true;
        }
    }

    public void setIsImageFitView(boolean flag) {
        isImageFitView = flag;
    }

    @Override
    public float getZoomOutMin() {
        if (isImageFitView) {
            return 1f;
        } else {
            return super.getZoomOutMin();
        }
    }

    @Override
    public void onTransformChanged(float frictionX, float frictionY, float translateX, float translateY) {
        super.onTransformChanged(frictionX, frictionY, translateX, translateY);
        // Clamping after every transform the superclass applies keeps panning from opening a gap
        // at the frame edges.
        clampOffset();
    }

    @Override
    public void clampOffset() {
        // keep the image covering the frame when it fills the view
        if (isImageFitView && fakeRotation == 0) {
            float scale = getScale();
            int xShift = 0, yShift = 0;
            // Uses the unrotated image rectangle, hence the fakeRotation check. A left edge past 0
            // is pulled back to 0, and otherwise a right edge short of params.frameWidth is pushed
            // out to it; for example, xTrans 10 gives xShift -10. The vertical axis works the same
            // way.
            int xTrans = (int) getXTranslate(), yTrans = (int) getYTranslate();
            int xRight = xTrans + (int) ((float) bitmap.getWidth() * scale),
                    yBottom = yTrans + (int) ((float) bitmap.getHeight() * scale);
            if (xTrans > 0) {
                xShift = -xTrans;
            } else if (xRight < params.frameWidth) {
                xShift = params.frameWidth - xRight;
            }
            if (yTrans > 0) {
                yShift = -yTrans;
            } else if (yBottom < params.frameHeight) {
                yShift = params.frameHeight - yBottom;
            }
            super.translateBy(xShift, yShift);
        }
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        // ready is set even for a null bitmap, but onDraw still returns early until a usable
        // bitmap is present.
        ready = true;
        this.bitmap = bitmap;
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        if(bitmap != null) {
            // Builds everything tied to this bitmap's size: the corner points for snapping, the
            // DST_IN mask mode, the bitmap shader, and a full-bitmap rectangle shape used by the
            // cached layer in render mode 1.
            maskRect = new float[] { 0, 0, bitmap.getWidth(), bitmap.getHeight() };
            maskXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
            maskRect = new float[] { 0, 0, bitmap.getWidth(), bitmap.getHeight() };
            mappedPoints = new float[4];
            // The corner radius comes from ImageContainer here and, later, from each
            // CornerRadiusEvent.
            cornerEffect = new CornerPathEffect(ImageContainer.getInstance().getCorner_radious());
            bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            clipPath.reset();
            clipPath.moveTo(0, 0);
            clipPath.lineTo(bitmap.getWidth(), 0);
            clipPath.lineTo(bitmap.getWidth(), bitmap.getHeight());
            clipPath.lineTo(0, bitmap.getHeight());
            clipPath.close();
            pathShape = new PathShape(clipPath, bitmap.getWidth(), bitmap.getHeight());
            // ComposePathEffect applies cornerEffect first and then dashEffect to the rounded
            // result, which gives a dashed outline with rounded corners.
            dashCornerEffect = new ComposePathEffect(dashEffect, cornerEffect);
            needsRedraw = true;
        }
        invalidate();
    }

    public void onEvent(ImageContainer.CornerRadiusEvent event) {
        cornerEffect = new CornerPathEffect(event.radius);
        dashCornerEffect = new ComposePathEffect(dashEffect, cornerEffect);
        // The render mode 1 layer bakes the corner radius into its pixels, so needsRedraw is set
        // to rebuild it with the new radius.
        needsRedraw = true;
        invalidate();
    }

    public void markDirty() {
        // Makes the next onDraw redo the allocation step of whichever render path it takes.
        needsRedraw = true;
    }
}
