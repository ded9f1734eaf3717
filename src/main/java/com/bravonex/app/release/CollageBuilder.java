package com.bravonex.app.release;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bravonex.app.R;
import com.bravonex.app.videogrid.VideoGridUtils;
import com.bravonex.baselib.bitmap.BitmapUtils;
import com.bravonex.imagelib.ImageLibPaths;
import com.bravonex.imagelib.blur.BlurHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Renders the collage at output size: background, the photos in their cells (the ShapePath of each
 * ImageParams, in percent of the canvas), the PhotoView items and the doodles, then writes it
 * where SavePath says. In a video grid the items and doodles go into a clear layer of their own,
 * which the export lays over the clips. build() runs on a worker thread.
 */
public class CollageBuilder {

    /** Outcome of a build: code 0 with the written path, or an error code with its message. */
    public static class CollageError {
        public final int code;
        public final String path;

        public CollageError(int code, String path) {
            this.code = code;
            this.path = path;
        }

        public boolean isSuccess() {
            return code == 0;
        }
    }

    private final Activity activity;
    private final int width;
    private final int height;
    private final ImageParams[] items;
    private final int screenMode;
    private final LoaderHandler handler;
    private final PhotoView photoView;
    private final DoodleView doodleView;

    private boolean noBackground;
    private int bgType = 1;
    private String bgPath;
    private Bitmap bgBitmap;
    private int bgColor = Color.WHITE;
    private int patternIndex0;
    private int patternIndex1;
    private boolean pattern;
    private float scale = 1f;
    private boolean purchased;
    private boolean preview;
    private List<String> maskImages;
    private float outerSpace;
    private float innerSpace;
    private boolean drawBorder;
    private int frameStyle;

    public CollageBuilder(Activity activity, int width, int height, ImageParams[] items, int screenMode,
                          LoaderHandler handler, PhotoView photoView, DoodleView doodleView) {
        this.activity = activity;
        // a video grid's frame is the video's picture, and its encoder takes even sides only
        boolean video = ImageContainer.getInstance().isVideoGridMode();
        this.width = video ? width + width % 2 : width;
        this.height = video ? height + height % 2 : height;
        this.items = items;
        this.screenMode = screenMode;
        this.handler = handler;
        this.photoView = photoView;
        this.doodleView = doodleView;
    }

    /** bgType 3 is a fitted image, 4 a tiled one, 5 a full-frame one, each over the colour; others fill with colour. */
    public void setBackground(boolean noBackground, int bgType, String bgPath, Bitmap bgBitmap) {
        this.noBackground = noBackground;
        this.bgType = bgType;
        this.bgPath = bgPath;
        this.bgBitmap = bgBitmap;
    }

    /** Colour -20 stands for a pattern, tiled over the plain canvas colour. */
    public void setBackgroundStyle(int shapeIndex, int color, int patternIndex0, int patternIndex1) {
        bgColor = color == -20 ? Color.WHITE : color;
        pattern = color == -20;
        this.patternIndex0 = patternIndex0;
        this.patternIndex1 = patternIndex1;
    }

    /** Output size over preview size. */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public void setMaskImages(List<String> maskImages) {
        this.maskImages = maskImages;
    }

    /**
     * The outer spacing in output pixels (across and down); the inner spacing is ImageContainer's,
     * in percent of the same side as the outer one.
     */
    public void setSpacing(float outerX, float outerY, float ratio) {
        outerSpace = outerX;
        float side = ImageContainer.getInstance().getScale() < 1.0f ? width : height;
        innerSpace = ImageContainer.getInstance().getInner_space() / 100f * side;
    }

    public void setDrawBorder(boolean drawBorder) {
        this.drawBorder = drawBorder;
    }

    /** The border tool's frame the canvas's background draws (0 none), over the outer spacing. */
    public void setFrameStyle(int frameStyle) {
        this.frameStyle = frameStyle;
    }

    public CollageError build() {
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        drawBackground(output, canvas);
        BackgroundImageView.drawFrame(activity, canvas, frameStyle, outerSpace, width, height);
        progress(40);
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].state != null && items[i].state.points.size() > 2) {
                drawCell(canvas, items[i], i);
            }
        }
        progress(70);
        if (ImageContainer.getInstance().isVideoGridMode()) {
            Bitmap layer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            drawItems(new Canvas(layer));
            File temp = new File(SavePath.getSavePath(activity) + ImageLibPaths.FilterAnalytics.getTempDir());
            temp.mkdirs();
            CollageError decoration = write(layer, new File(temp, "Decoration_" + System.currentTimeMillis() + ".png"), true);
            ImageContainer.getInstance().setVideoGridDecorationParameter(decoration.isSuccess() ? decoration.path : null, 0, 0);
        } else {
            drawItems(canvas);
        }
        progress(85);
        boolean png = noBackground || DeviceCapabilities.isPngFormat(activity);
        String dir = SavePath.getSavePath(activity) + (ImageContainer.getInstance().isVideoGridMode() ? ImageLibPaths.FilterAnalytics.getTempDir() : "");
        return write(output, new File(dir, "Collage_" + System.currentTimeMillis() + (png ? ".png" : ".jpg")), png);
    }

    /** A video grid's encode reports the save's progress from 10 on, after the frame: none here. */
    private void progress(int value) {
        if (handler != null && !ImageContainer.getInstance().isVideoGridMode()) {
            handler.sendProgress(value, 1);
        }
    }

    private void drawBackground(Bitmap output, Canvas canvas) {
        if (noBackground) {
            return;
        }
        Bitmap image = bgBitmap;
        if (image == null && bgPath != null && (bgType == 3 || bgType == 4 || bgType == 5)) {
            image = BitmapUtils.getInstance().correctOrientation(BitmapFactory.decodeFile(bgPath), bgPath);
        }
        if (image == null && bgType == 2 && items.length > 0 && items[0] != null) {
            // The blur of the first photo, or of a clip's first frame, as the canvas shows it.
            Bitmap frame = items[0].isVideo ? VideoGridUtils.getFrameBitmap(items[0]) : null;
            int level = ImageContainer.getInstance().getBlurProgress() / 5 + 1;
            image = frame != null ? BlurHelper.blur(frame, level)
                    : BlurHelper.blurFile(items[0].getCustomName() != null ? items[0].getCustomName() : items[0].name, level);
        }
        output.eraseColor(bgColor); // under an image too, as on the canvas: a JPEG would have its see-through parts black
        if (image == null) {
            Bitmap tile = pattern ? BackgroundImageView.patternTile(activity, patternIndex0, patternIndex1) : null;
            if (tile != null) {
                // The tiles keep their size on the canvas relative to the collage.
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                BitmapShader shader = new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                Matrix matrix = new Matrix();
                matrix.setScale(scale, scale);
                shader.setLocalMatrix(matrix);
                paint.setShader(shader);
                canvas.drawRect(0, 0, width, height, paint);
            }
            return;
        }
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        if (bgType == 4) {
            BitmapShader shader = new BitmapShader(image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            canvas.drawRect(0, 0, width, height, paint);
        } else {
            canvas.drawBitmap(image, BackgroundImageView.centerCrop(image.getWidth(), image.getHeight(), new RectF(0, 0, width, height)), paint);
        }
    }

    /** The cell's outline in output pixels (its points are relative to minX, minY), inset by the
     * outer space at the canvas edges and by half the inner space elsewhere, its corners rounded
     * as on the canvas. */
    Path cellPath(ShapePath shape) {
        RectF bounds = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
        for (PointF p : shape.points) {
            bounds.union(shape.minX + p.x, shape.minY + p.y);
        }
        RectF inset = new RectF(
                bounds.left * width / 100f + (bounds.left <= 0 ? outerSpace : innerSpace / 2f),
                bounds.top * height / 100f + (bounds.top <= 0 ? outerSpace : innerSpace / 2f),
                bounds.right * width / 100f - (bounds.right >= 100 ? outerSpace : innerSpace / 2f),
                bounds.bottom * height / 100f - (bounds.bottom >= 100 ? outerSpace : innerSpace / 2f));
        // A spacing wider than the cell leaves it one preview pixel, as on the canvas.
        inset.right = Math.max(inset.right, inset.left + scale);
        inset.bottom = Math.max(inset.bottom, inset.top + scale);
        float sx = bounds.width() > 0 ? inset.width() / bounds.width() : 0;
        float sy = bounds.height() > 0 ? inset.height() / bounds.height() : 0;
        Path path = new Path();
        for (int i = 0; i < shape.points.size(); i++) {
            PointF p = shape.points.get(i);
            float px = shape.minX + p.x;
            float py = shape.minY + p.y;
            float x = inset.left + (px - bounds.left) * sx;
            float y = inset.top + (py - bounds.top) * sy;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        float radius = ImageContainer.getInstance().getCorner_radious() * scale;
        if (radius > 0) {
            // Rounded by the same effect as the cell on the canvas (MaskedImageView's cornerEffect).
            Paint paint = new Paint();
            paint.setPathEffect(new CornerPathEffect(radius));
            Path rounded = new Path();
            paint.getFillPath(path, rounded);
            return rounded;
        }
        return path;
    }

    private void drawCell(Canvas canvas, ImageParams params, int index) {
        Path path = cellPath(params.state);
        RectF cell = new RectF();
        path.computeBounds(cell, true);
        Bitmap bitmap = BitmapLoader.getInstance().load(params, (int) cell.height(), (int) cell.width(), false);
        if (bitmap == null) {
            return;
        }
        Matrix matrix = BackgroundImageView.centerCrop(bitmap.getWidth(), bitmap.getHeight(), cell);
        // The photo's own zoom and pan in the cell, from preview pixels to output pixels.
        if (params.scale > 0 && params.scale != 1f) {
            matrix.postScale(params.scale, params.scale, cell.centerX(), cell.centerY());
        }
        matrix.postTranslate(params.offsetX * scale, params.offsetY * scale);
        // As on the canvas, an open cell's upright photo whose edge sits inside by under 6 dp goes onto the border.
        if (!params.state.closed && params.angle % 90 == 0) {
            RectF photo = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            matrix.mapRect(photo);
            float snap = 6f * activity.getResources().getDisplayMetrics().density * scale;
            float dx = photo.left > cell.left && photo.left - cell.left < snap ? cell.left - photo.left
                    : photo.right < cell.right && cell.right - photo.right < snap ? cell.right - photo.right : 0;
            float dy = photo.top > cell.top && photo.top - cell.top < snap ? cell.top - photo.top
                    : photo.bottom < cell.bottom && cell.bottom - photo.bottom < snap ? cell.bottom - photo.bottom : 0;
            matrix.postTranslate(dx, dy);
        }
        canvas.save();
        canvas.clipPath(path);
        canvas.drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        canvas.restore();
        if (drawBorder) {
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setColor(Color.WHITE);
            border.setStrokeWidth(2 * scale);
            canvas.drawPath(path, border);
        }
        bitmap.recycle();
        progress(40 + 30 * (index + 1) / items.length);
    }

    /** The stickers, texts and watermarks, then the doodles, scaled from the preview. */
    private void drawItems(Canvas canvas) {
        if (photoView != null && photoView.getWidth() > 0 && photoView.getHeight() > 0) {
            canvas.save();
            canvas.scale(width / (float) photoView.getWidth(), height / (float) photoView.getHeight());
            List<BaseItem> list = photoView.getItems();
            for (int i = list.size() - 1; i >= 0; i--) {
                BaseItem item = list.get(i);
                if (item instanceof TextItem) {
                    ((TextItem) item).drawText(canvas);
                } else if (item != null) {
                    item.draw(canvas);
                }
            }
            canvas.restore();
        }
        if (doodleView != null && doodleView.getViewWidth() > 0 && doodleView.getViewHeight() > 0) {
            doodleView.drawDoodles(canvas, width / (float) doodleView.getViewWidth(),
                    height / (float) doodleView.getViewHeight());
        }
    }

    private CollageError write(Bitmap output, File file, boolean png) {
        OutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            if (!output.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                    screenMode == 1 ? 100 : 95, stream)) {
                file.delete(); // a full disk: compress stops and answers false, the file cut off
                return new CollageError(1, activity.getString(R.string.editor_dialog_save_failed));
            }
            return new CollageError(0, file.getAbsolutePath());
        } catch (IOException e) {
            return new CollageError(1, e.getMessage());
        } finally {
            output.recycle();
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
