package com.bravonex.imagelib.blur;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.bravonex.baselib.bitmap.BitmapUtils;

/**
 * Blurs a photo off the main thread for the blurred background: the photo is scaled down and box
 * blurred, more for a higher level, and handed to the callback on the main thread. A newer request
 * or cancel() drops the answer of an older one.
 */
public class BlurHelper {

    public interface BlurCallback {
        void onBlurReady(Bitmap bitmap);
    }

    private static final int SIDE = 256;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int generation;

    /** Blurs input, or the image at path (upright, as its EXIF orientation says) when input is null. */
    public void requestBlur(final String path, final Bitmap input, final int level, final BlurCallback callback) {
        final int request = ++generation;
        new Thread(() -> {
            Bitmap source = input != null && !input.isRecycled() ? input : decode(path);
            if (source == null) {
                return;
            }
            final Bitmap blurred = blur(source, level);
            mainHandler.post(() -> {
                if (request == generation) {
                    callback.onBlurReady(blurred);
                }
            });
        }, "blur").start();
    }

    /** The image at path blurred at level, made on the calling thread; null when it can't be read. */
    public static Bitmap blurFile(String path, int level) {
        Bitmap source = decode(path);
        return source == null ? null : blur(source, level);
    }

    public void cancel() {
        generation++;
    }

    private static Bitmap decode(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapUtils.getInstance().correctOrientation(BitmapFactory.decodeFile(path, options), path);
    }

    /** A box blur of radius level on a copy scaled to at most SIDE. */
    public static Bitmap blur(Bitmap source, int level) {
        float scale = Math.min(1f, (float) SIDE / Math.max(source.getWidth(), source.getHeight()));
        int w = Math.max(1, Math.round(source.getWidth() * scale));
        int h = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        int radius = Math.max(1, level);
        pixels = boxPass(pixels, w, h, radius, true);
        pixels = boxPass(pixels, w, h, radius, false);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    private static int[] boxPass(int[] in, int w, int h, int r, boolean horizontal) {
        int[] out = new int[in.length];
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, red = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(length - 1, i + r); k++) {
                    int p = in[horizontal ? line * w + k : k * w + line];
                    a += p >>> 24;
                    red += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                out[horizontal ? line * w + i : i * w + line] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return out;
    }
}
