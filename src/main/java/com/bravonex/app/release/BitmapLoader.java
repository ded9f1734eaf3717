package com.bravonex.app.release;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.LinearLayout;

import com.bravonex.app.R;
import com.bravonex.app.common.EditorConfig;

import com.bravonex.app.common.LocalGridLayoutRepository;
import com.bravonex.app.grids.BasicGeometryGridLayout;
import com.bravonex.app.grids.GridItemInfo;
import com.bravonex.app.grids.Point2;

import com.bravonex.baselib.bitmap.BitmapUtils;
import com.bravonex.baselib.common.TheApplication;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Media helpers of the picker and the grids: tells videos from images by their file name, maps a
 * path to the app's media type codes (those of EditorConfig.getMimeType) and finds drawables by
 * name. It also reads the free-layout files (R.xml.photo_*_tuoyal_sf): one &lt;photo x y size
 * angle/&gt; element per photo, where x and y are the photo's centre in percent of the canvas, size
 * the part of the canvas its long side takes, and angle its tilt in degrees.
 */
public class BitmapLoader {
    public static final int MEDIA_TYPE_JPEG = 0;
    public static final int MEDIA_TYPE_PNG = 1;
    public static final int MEDIA_TYPE_GIF = 3;
    public static final int MEDIA_TYPE_VIDEO = 10;

    private static final String[] VIDEO_EXTENSIONS = {
            "mp4", "3gp", "3gpp", "mkv", "webm", "mov", "m4v", "avi", "ts", "mpg", "mpeg", "wmv", "mts", "m2ts", "3g2", "3gpp2", "flv", "ogv"};

    private static final ExecutorService preloader = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "media-preload");
        t.setDaemon(true);
        return t;
    });

    /** The lower-case extension of a path or URL (its query left out), or "". */
    private static String extension(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        int query = path.indexOf('?');
        String name = query >= 0 ? path.substring(0, query) : path;
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot < name.lastIndexOf('/')) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.US);
    }

    public static boolean isVideo(String path) {
        String ext = extension(path);
        for (String video : VIDEO_EXTENSIONS) {
            if (video.equals(ext)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isVideoPath(String path) {
        return isVideo(path);
    }

    /** A video file that is on this device (remote videos are not). */
    public static boolean isVideoFile(String path) {
        return isVideo(path) && new File(path).isFile();
    }

    public static int getMediaType(String path) {
        if (isVideo(path)) {
            return MEDIA_TYPE_VIDEO;
        }
        String ext = extension(path);
        if ("gif".equals(ext)) {
            return MEDIA_TYPE_GIF;
        }
        if ("png".equals(ext)) {
            return MEDIA_TYPE_PNG;
        }
        return MEDIA_TYPE_JPEG;
    }

    /** The id of the resource of that name and type in the package, 0 when there is none. */
    public static int getResourceId(Context context, String name, String type, String packageName) {
        return context.getResources().getIdentifier(name, type, packageName);
    }

    /**
     * Reads a local video's duration and resolution into VideoInfoCache off the main thread, so the
     * grids find them cached.
     */
    public static void preload(final String path) {
        if (isVideo(path) && new File(path).isFile()) {
            preloader.execute(() -> VideoInfoCache.Companion.getInfoCache().getVideoInfo(path));
        }
    }

    private static BitmapLoader instance;

    /**
     * The shorter side of the canvas the corner radius was last set on or scaled to: the grid
     * loadGrid laid out last, or the canvas the border panel's corner slider set it on.
     */
    private int gridSide;

    public void setGridSide(int side) {
        gridSide = side;
    }

    public static synchronized BitmapLoader getInstance() {
        if (instance == null) {
            instance = new BitmapLoader();
        }
        return instance;
    }

    /** A mask image file drawn at width x height, or null when it cannot be read. */
    public Bitmap loadMaskBitmap(String path, int width, int height) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source == null) {
            return null;
        }
        Bitmap mask = Bitmap.createScaledBitmap(source, width, height, true);
        if (mask != source) {
            source.recycle();
        }
        return mask;
    }

    /** The cells of a basic grid layout, one outline each, from the layout's cell file. */
    public List<GridShapeConfig> getShapeConfigList(Context context, GridItemInfo layout) {
        List<GridShapeConfig> shapes = new ArrayList<>();
        for (BasicGeometryGridLayout cell : new LocalGridLayoutRepository().loadBasicGridLayoutItems(context, layout)) {
            if (cell.getPoints() == null) {
                continue;
            }
            List<String> lines = new ArrayList<>();
            for (Point2 point : cell.getPoints()) {
                lines.add(point.getX() + "#" + point.getY());
            }
            GridShapeConfig shape = new GridShapeConfig();
            shape.setLines(lines);
            shapes.add(shape);
        }
        return shapes;
    }

    /**
     * Fills the grid with one cell a photo: a MaskedImageView with id index + 1 on the photo's
     * layout cell (its state, percent of the canvas). The grid takes the canvas size: the screen's
     * width, or less where the canvas aspect (ImageContainer's scale) asks for more height than the
     * screen leaves between the bars.
     */
    public void loadGrid(LinearLayout grid, Activity activity, ImageParams[] params, boolean hasBorder) {
        Resources res = activity.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int height = (int) (metrics.heightPixels
                - res.getDimension(R.dimen.photo_thgieh_eltit_regrem_egami)
                - res.getDimension(R.dimen.photo_47pd_bilduolc) - EditorConfig.gridSize)
                - 20; // the canvas's top and bottom margins, 10 each
        // The logo row, when shown, takes its height and padding too, as in FreeLayoutLoader.
        View logoRow = activity.findViewById(R.id.logo_layout);
        if (logoRow != null && logoRow.getVisibility() == View.VISIBLE) {
            View logo = logoRow.findViewById(R.id.logo_lo);
            if (logo != null && logo.getLayoutParams().height > 0) {
                height -= logo.getLayoutParams().height + logoRow.getPaddingTop() + logoRow.getPaddingBottom();
            }
        }
        float aspect = ImageContainer.getInstance().getScale() > 0 ? ImageContainer.getInstance().getScale() : 1f;
        int width = screenWidth;
        if (aspect < (float) screenWidth / height) {
            width = (int) (height * aspect);
        } else {
            height = (int) (width / aspect);
        }
        // The corner radius is in canvas pixels: it keeps its share of a canvas laid out at a new size.
        int shorter = Math.min(width, height);
        if (gridSide > 0 && shorter != gridSide) {
            ImageContainer.getInstance().setCorner_radious(ImageContainer.getInstance().getCorner_radious() * shorter / gridSide);
        }
        gridSide = shorter;
        grid.removeAllViews();
        RelativeLayout frame = new RelativeLayout(activity);
        grid.addView(frame, new LinearLayout.LayoutParams(width, height));
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(width, height);
        grid.setLayoutParams(gridParams);
        // The border tool's spacing, in percent of the canvas side as the save reads it: the outer
        // space along the canvas edges, half the inner space on each side between cells.
        float side = ImageContainer.getInstance().getScale() < 1.0f ? width : height;
        float outer = ImageContainer.getInstance().getOuter_space() / 100f * side;
        float inner = ImageContainer.getInstance().getInner_space() / 100f * side;
        for (int i = 0; i < params.length; i++) {
            ShapePath shape = params[i].state;
            if (shape == null || shape.points.size() < 3) {
                continue;
            }
            float left = shape.minX * width / 100f + (shape.minX <= 0 ? outer : inner / 2f);
            float top = shape.minY * height / 100f + (shape.minY <= 0 ? outer : inner / 2f);
            float right = (shape.minX + shape.maxX) * width / 100f - (shape.minX + shape.maxX >= 100 ? outer : inner / 2f);
            float bottom = (shape.minY + shape.maxY) * height / 100f - (shape.minY + shape.maxY >= 100 ? outer : inner / 2f);
            int cellWidth = Math.max(1, Math.round(right - left));
            int cellHeight = Math.max(1, Math.round(bottom - top));
            // The outline MaskedImageView draws fills the spaced cell: its points (percent of the
            // canvas, 0..maxX by 0..maxY) scale to the cell's size.
            int refWidth = Math.round(cellWidth * 100f / shape.maxX);
            int refHeight = Math.round(cellHeight * 100f / shape.maxY);
            shape.path = MaskedImageView.buildScaledPath(shape, refWidth, refHeight);
            MaskedImageView cell = new MaskedImageView(activity, null, shape, params[i], cellWidth, cellHeight,
                    hasBorder, refWidth, refHeight, null);
            cell.setId(i + 1);
            RelativeLayout.LayoutParams cellParams = new RelativeLayout.LayoutParams(cellWidth, cellHeight);
            cellParams.leftMargin = Math.round(left);
            cellParams.topMargin = Math.round(top);
            frame.addView(cell, cellParams);
        }
    }

    /**
     * Sets path to the cell's outline: its corners ("x#y", percent of the canvas) as the raw
     * points, open; points are the corners relative to the bounds' origin (minX, minY), maxX and
     * maxY the bounds' size, lastPoint the corners' average.
     */
    public void applyShapeConfig(ShapePath path, GridShapeConfig shape) {
        path.rawPoints.clear();
        path.points.clear();
        path.closed = false;
        float minX = 100f, minY = 100f, maxX = 0f, maxY = 0f;
        for (String line : shape.getLines()) {
            String[] xy = line.split("#");
            PointF point = new PointF(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
            path.rawPoints.add(point);
            minX = Math.min(minX, point.x);
            minY = Math.min(minY, point.y);
            maxX = Math.max(maxX, point.x);
            maxY = Math.max(maxY, point.y);
        }
        path.minX = minX;
        path.minY = minY;
        path.maxX = maxX - minX;
        path.maxY = maxY - minY;
        float sumX = 0f, sumY = 0f;
        for (PointF raw : path.rawPoints) {
            path.points.add(new PointF(raw.x - minX, raw.y - minY));
            sumX += raw.x - minX;
            sumY += raw.y - minY;
        }
        int count = Math.max(1, path.rawPoints.size());
        path.lastPoint = new PointF(sumX / count, sumY / count);
    }

    /**
     * One ShapePath per photo: points[0] is the centre, strokeWidth the size and mode the angle.
     * A file with fewer entries than count repeats its entries in order; an unreadable file gives
     * centred, untilted photos.
     */
    public ShapePath[] loadLayout(Context context, int xmlRes, int count) {
        List<ShapePath> entries = new ArrayList<>();
        try (XmlResourceParser parser = context.getResources().getXml(xmlRes)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "photo".equals(parser.getName())) {
                    ShapePath shape = new ShapePath();
                    shape.points.add(new PointF(attr(parser, "x", 50f), attr(parser, "y", 50f)));
                    shape.strokeWidth = attr(parser, "size", 0.5f);
                    shape.mode = (int) attr(parser, "angle", 0f);
                    entries.add(shape);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ShapePath[] shapes = new ShapePath[count];
        for (int i = 0; i < count; i++) {
            if (entries.isEmpty()) {
                shapes[i] = new ShapePath();
                shapes[i].points.add(new PointF(50f, 50f));
                shapes[i].strokeWidth = 0.5f;
            } else {
                shapes[i] = entries.get(i % entries.size()).copy();
            }
        }
        return shapes;
    }

    private static float attr(XmlResourceParser parser, String name, float defaultValue) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? defaultValue : Float.parseFloat(value);
    }

    // ---- decoding and scaling for the editor, the save and the items

    /** The path or uri of a picked image. */
    private static String source(ImageParams params) {
        return params.path != null ? params.path : params.name;
    }

    private static InputStream open(String source) throws IOException {
        if (source.startsWith("content:") || source.startsWith("file:") || source.startsWith("android.resource:")) {
            return TheApplication.getAppContext().getContentResolver().openInputStream(Uri.parse(source));
        }
        return new FileInputStream(source);
    }

    /** Width and height of an image without decoding it; {-1, -1} when it cannot be read. */
    private static int[] bounds(String source) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = open(source)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return new int[]{-1, -1};
        }
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * Decodes upright (turned as its EXIF orientation says) with the largest power-of-two sample
     * that keeps both upright sides at least minW x minH.
     */
    private static Bitmap decodeSampled(String source, int minW, int minH) {
        if (source == null) {
            return null;
        }
        int[] size = bounds(source);
        if (size[0] <= 0 || size[1] <= 0) {
            return null;
        }
        if (BitmapUtils.getInstance().readExifRotation(source) / 90 % 2 == 1) {
            size = new int[]{size[1], size[0]};
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (size[0] / (options.inSampleSize * 2) >= Math.max(1, minW)
                && size[1] / (options.inSampleSize * 2) >= Math.max(1, minH)) {
            options.inSampleSize *= 2;
        }
        try (InputStream in = open(source)) {
            return BitmapUtils.getInstance().correctOrientation(BitmapFactory.decodeStream(in, null, options), source);
        } catch (IOException | OutOfMemoryError e) {
            return null;
        }
    }

    /** The photo of params, decoded to cover reqWidth x reqHeight. */
    public Bitmap load(ImageParams params, int reqHeight, int reqWidth, boolean ignored) {
        return decodeSampled(source(params), reqWidth, reqHeight);
    }

    public Bitmap loadWithOptions(ImageParams params, int reqHeight, int reqWidth, boolean ignored, boolean ignored2) {
        return load(params, reqHeight, reqWidth, false);
    }

    /** A grid thumbnail of params, covering width x height. */
    public Bitmap loadBitmap(ImageParams params, int width, int height, Boolean ignored) {
        return decodeSampled(source(params), width, height);
    }

    /** Thumbnail height of the grid cells: the screen's shorter side. */
    public static int getThumbnailSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /** A drawable resource scaled so its longer side is at most maxSide. */
    public Bitmap loadResource(Context context, int resId, float maxSide) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        return fitInside(bitmap, maxSide);
    }

    public Bitmap load(Context context, int resId, float maxSide) {
        return loadResource(context, resId, maxSide);
    }

    /** An image file scaled so its longer side is at most maxSide. */
    public Bitmap loadImage(String path, float maxSide) {
        return fitInside(decodeSampled(path, (int) maxSide, (int) maxSide), maxSide);
    }

    public Bitmap loadPhoto(String path, float maxSide) {
        return loadImage(path, maxSide);
    }

    /** Decodes an image to fit maxWidth x maxHeight. */
    public Bitmap decodeFile(String path, int maxHeight, int maxWidth, int rotation, boolean ignored) {
        boolean turned = rotation % 180 == 90;
        int boxW = turned ? maxHeight : maxWidth;
        int boxH = turned ? maxWidth : maxHeight;
        Bitmap bitmap = decodeSampled(path, boxW, boxH);
        if (bitmap != null) {
            float fit = 1f;
            if (boxW > 0) {
                fit = Math.min(fit, (float) boxW / bitmap.getWidth());
            }
            if (boxH > 0) {
                fit = Math.min(fit, (float) boxH / bitmap.getHeight());
            }
            if (fit < 1f) {
                bitmap = scale(bitmap, fit, true);
            }
        }
        if (bitmap != null && rotation > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    private Bitmap fitInside(Bitmap bitmap, float maxSide) {
        if (bitmap == null || maxSide <= 0) {
            return bitmap;
        }
        float scale = maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return scale < 1f ? scale(bitmap, scale, true) : bitmap;
    }

    /** A copy of bitmap scaled by scale; the input is recycled. */
    public Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        return scale(bitmap, scale, true);
    }

    /** A copy of bitmap scaled by scale; with recycleInput the input is recycled. */
    public Bitmap scale(Bitmap bitmap, float scale, boolean recycleInput) {
        if (bitmap == null) {
            return null;
        }
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap result;
        try {
            result = Bitmap.createScaledBitmap(bitmap, w, h, true);
        } catch (OutOfMemoryError e) {
            return null;
        }
        if (recycleInput && result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }

    /** A new transparent bitmap, or null when there is no memory for it. */
    public Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        try {
            return Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), config == null ? Bitmap.Config.ARGB_8888 : config);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public Bitmap createBlank(int width, int height, Bitmap.Config config) {
        return createBitmap(width, height, config);
    }

    public Bitmap obtainBitmap(int width, int height, Bitmap.Config config) {
        return createBitmap(width, height, config);
    }

    public Bitmap getBitmap(int width, int height, Bitmap.Config config) {
        return createBitmap(width, height, config);
    }

    /** Whether an image path (or uri) can be read. */
    public boolean exists(String path) {
        if (path == null) {
            return false;
        }
        if (path.startsWith("content:") || path.startsWith("file:")) {
            return bounds(path)[0] > 0;
        }
        return new File(path).exists();
    }

    /** A file size as the result page shows it: bytes, KB or MB with one decimal. */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(java.util.Locale.US, "%.1f KB", bytes / 1024f);
        }
        return String.format(java.util.Locale.US, "%.1f MB", bytes / (1024f * 1024f));
    }
}
