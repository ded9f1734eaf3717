package com.bravonex.app.release;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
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
            "mp4", "3gp", "3gpp", "mkv", "webm", "mov", "m4v", "avi", "ts", "mpg", "mpeg", "wmv"};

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

    /**
     * The long side, in pixels, of the thumbnails the grid cells show: the screen's short side, so
     * a cell as wide as the canvas stays sharp.
     */
    public static int getThumbnailSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    private static BitmapLoader instance;

    public static synchronized BitmapLoader getInstance() {
        if (instance == null) {
            instance = new BitmapLoader();
        }
        return instance;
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
}
