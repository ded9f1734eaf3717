/*
 * Allocates, scales and decodes Android bitmaps, retrying after garbage collection when memory
 * runs out. A lazily created shared instance is reached through getInstance and dropped by
 * clearInstance. Each decode path reads through decodeRawResource or BitmapFactory.decodeFile and
 * then scales by the display density via scaleBitmap, which allocates its target with
 * createBitmapSafe and recycles the source. Most failures are printed and turn into a null or
 * leftover result instead of a thrown error.
 */
package com.bravonex.baselib.release;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;

import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader {

    private static BitmapLoader instance;

    /**
     * Creates the instance on the first call; after clearInstance the next call builds a fresh
     * one.
     */
    public static BitmapLoader getInstance() {
        if (instance == null) {
            instance = new BitmapLoader();
        }
        return instance;
    }

    private boolean initialized = false;

    /**
     * Tries Bitmap.createBitmap up to three times, calling System.gc twice before each retry, and
     * returns null if all three attempts fail. A null config means ARGB_8888. A retry runs only
     * when the previous attempt threw or returned null; for example a width of 0 makes
     * createBitmap throw IllegalArgumentException every time, so all three attempts run and null
     * comes back.
     */
    public Bitmap createBitmapSafe(int width, int height, Bitmap.Config config) {
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        Bitmap result = null;
        boolean bException = false;
        try {
            result = Bitmap.createBitmap(width, height, config);
        } catch (NullPointerException e) {
            bException = true;
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            bException = true;
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            bException = true;
            e.printStackTrace();
        }

        if (result == null || bException) {
            System.gc();
            System.gc();
            bException = false;

            try {
                result = Bitmap.createBitmap(width, height, config);
            } catch (NullPointerException e) {
                e.printStackTrace();
                bException = true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                bException = true;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                bException = true;
            }
        }

        if (result == null || bException) {
            System.gc();
            System.gc();

            try {
                result = Bitmap.createBitmap(width, height, config);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public Bitmap scaleBitmap(Bitmap input, float scale) {
        return scaleBitmapXY(input, scale, scale);
    }

    /**
     * Draws the input into a new bitmap whose size is the input size times each factor, truncated
     * to int: a 101 x 50 input at 1.5 gives 151 x 75. The input is recycled afterwards, so callers
     * must not touch it again; if the target cannot be allocated, null is returned and the input
     * is left unrecycled.
     */
    public Bitmap scaleBitmapXY(Bitmap input, float scaleX, float scaleY) {

        //create the new blank bitmap
        Bitmap result = createBitmapSafe((int) (input.getWidth() * scaleX),
                (int) (input.getHeight() * scaleY), ReleaseConfig.BITMAP_CONFIG);
        if (result == null)
            return null;

        //create a canvas to draw onto the new image
        Canvas canvas = new Canvas(result);
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);

        //draw the original bitmap with the matrix to apply the scale
        final int paintFlag = Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG;
        //the canvas bitmap filter is off by default. filter it
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, paintFlag));
        Paint pt = new Paint();
        pt.setAntiAlias(true);
        pt.setFilterBitmap(true);
        canvas.drawBitmap(input, matrix, pt);

        //recycle the source bitmap, this will be no longer used.
        input.recycle();
        return result;
    }

    public Bitmap decodeResource(Resources res, int id, BitmapFactory.Options opts) {
        return decodeResourceWithRetry(res, id, opts, null);
    }

    /**
     * Decodes the raw resource and scales it by the display density, so at density 2.0 a 100 x 100
     * decode becomes 200 x 200. On OutOfMemoryError it collects garbage and decodes once more;
     * with opts given, that retry uses inSampleSize 2, halving each side, and opts is left at
     * inSampleSize 1 whether or not it succeeds. Other exceptions and VerifyError are printed, and
     * the result is whatever bitmap last held, still the caller's argument if no decode completed.
     */
    public Bitmap decodeResourceWithRetry(Resources res, int id, BitmapFactory.Options opts, Bitmap bitmap) {
        try {
            bitmap = decodeRawResource(res, id, opts, null);
            if (bitmap != null) {
                bitmap = scaleBitmap(bitmap, res.getDisplayMetrics().density);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
            try {
                if (opts != null) {
                    opts.inSampleSize = 2;
                    bitmap = decodeRawResource(res, id, opts, bitmap);
                    opts.inSampleSize = 1;
                } else {
                    bitmap = decodeRawResource(res, id, opts, bitmap);
                }
                if (bitmap != null) {
                    bitmap = scaleBitmap(bitmap, res.getDisplayMetrics().density);
                }
            } catch (OutOfMemoryError e1) {
                if (opts != null) {
                    opts.inSampleSize = 1;
                }
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (java.lang.VerifyError e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Opens the resource as a stream and decodes it, returning null when the id is not found. The
     * stream is closed in the finally block even when decoding throws, and an OutOfMemoryError
     * propagates so the callers' retry path can catch it. The bitmap argument is overwritten by
     * the decode result, so the value passed in never reaches the return.
     */
    private Bitmap decodeRawResource(Resources res, int id, BitmapFactory.Options opts, Bitmap bitmap) {
        InputStream is;
        try {
            is = res.openRawResource(id);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            return null;
        }
        try {
            bitmap = BitmapFactory.decodeStream(is, null, opts);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Same decode, density scale and single sample-size-2 retry as decodeResourceWithRetry, but
     * from a file path; decodeFile yields null for a missing or undecodable file, which skips the
     * scaling.
     */
    public Bitmap decodeFileWithRetry(Context context, String filePath,
                                      BitmapFactory.Options opts, Bitmap bitmap) {

        try {
            bitmap = BitmapFactory.decodeFile(filePath, opts);
            if (bitmap != null) {
                bitmap = scaleBitmap(bitmap, context.getResources().getDisplayMetrics().density);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
            try {
                if (opts != null) {
                    opts.inSampleSize = 2;
                    bitmap = BitmapFactory.decodeFile(filePath, opts);
                    opts.inSampleSize = 1;
                } else {
                    bitmap = BitmapFactory.decodeFile(filePath, opts);
                }
                if (bitmap != null) {
                    bitmap = scaleBitmap(bitmap, context.getResources().getDisplayMetrics().density);
                }
            } catch (OutOfMemoryError e1) {
                if (opts != null) {
                    opts.inSampleSize = 1;
                }
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static void clearInstance() {
        instance = null;
    }
}
