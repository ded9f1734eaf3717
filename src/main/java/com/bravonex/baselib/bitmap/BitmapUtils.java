/*
 * Decodes image files and raw resources into bitmaps downsampled toward a requested size and turns
 * them upright from their EXIF orientation. It rotates or scales them by drawing through a Matrix
 * onto a newly allocated bitmap. A common path runs loadBitmap, then decodeScaled (bounds pass,
 * sample size, decode, one retry at double the sample), then correctOrientation, then
 * composeCanvas onto a fixed white canvas. The lazily created instance holds the watermark that
 * setWatermark loads and composeCanvas draws, until release recycles it. Allocation failures
 * become null results or retries at a coarser sample size.
 */
package com.bravonex.baselib.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.bravonex.baselib.common.FileTypeUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.watermark.WatermarkDefaults;
import com.bravonex.baselib.watermark.WatermarkInfo;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BitmapUtils {

    /**
     * Cached, unscaled watermark decoded by setWatermark; composeCanvas draws scaled copies of it
     * and release recycles it.
     */
    private Bitmap watermarkBitmap;
    private WatermarkInfo watermarkInfo;
    /**
     * Built on the first getInstance call and set to null by release, after which the next call
     * starts over with no watermark loaded.
     */
    private static BitmapUtils instance;

    public BitmapUtils() {
    }

    public static BitmapUtils getInstance() {
        if(instance == null) {
            instance = new BitmapUtils();
        }
        return instance;
    }

    /**
     * Returns null when the path is null, the file is missing or decoding fails. Without
     * preciseSize the result is only reduced by a sample size, so its dimensions are approximate.
     * With preciseSize, a bitmap that is already exactly width by height is kept; any other is
     * drawn onto a new canvas of that size. Height reaches only composeCanvas, never decodeScaled.
     */
    public static Bitmap loadBitmap(String path, int width, int height, boolean watermark, boolean preciseSize) {
        if(path != null && new File(path).exists()) {
            if(!preciseSize) {
                return BitmapUtils.getInstance().decodeScaled(path, width);
            }else {
                Bitmap bitmap = BitmapUtils.getInstance().decodeScaled(path, width);
                if(bitmap != null) {
                    if(bitmap.getWidth() == width && bitmap.getHeight() == height) {
                        return bitmap;
                    }
                    Bitmap composed = BitmapUtils.getInstance().composeCanvas(bitmap, width, height, watermark);
                    // The intermediate bitmap is recycled whether or not composition succeeded, so
                    // a null from composeCanvas leaves nothing to return.
                    bitmap.recycle();
                    return composed;
                }
            }
        }
        return null;
    }

    /**
     * Reads the resource twice from one stream: a bounds-only pass for the size, then a real
     * decode after reset. A sample size of 2 is chosen when the longer side exceeds twice
     * comparedSize. For example, 1000 by 400 with comparedSize 300 gives 1000 > 600 and a bitmap
     * of about 500 by 200. Null is returned when the resource can't be opened, its bounds aren't
     * positive or the stream can't be reset.
     */
    public static Bitmap decodeRawResource(Context context, int resId, float comparedSize) {
        Bitmap bitmap = null;
        InputStream is = null;
        boolean bFailed = false;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;

        try {
            is = context.getResources().openRawResource(resId);
        } catch (Exception e) {
            e.printStackTrace();
            bFailed = true;
        }

        if (!bFailed) {
            BitmapFactory.decodeStream(is, null, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                bFailed = true;
            }
            if (!bFailed && ((options.outWidth > options.outHeight && options.outWidth > comparedSize * 2.0f)
                    || (options.outHeight >= options.outWidth && options.outHeight > comparedSize * 2.0f))) {
                options.inSampleSize = 2;
            }
            if (!bFailed) {
                options.inJustDecodeBounds = false;
                try {
                    // Rewinds so that the second decode reads the image from its start; an
                    // IOException here ends with a null bitmap.
                    is.reset();
                } catch (IOException e) {
                    e.printStackTrace();
                    bFailed = true;
                }
            }

            if (!bFailed) {
                bitmap = BitmapFactory.decodeStream(is, null, options);
            }
        }

        try {
            if (is != null) {
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * A null watermark keeps whatever is loaded. A matching id with a loaded bitmap skips
     * decoding. Otherwise the resource is decoded with comparedSize, so a large one comes back at
     * half size.
     */
    public void setWatermark(WatermarkInfo watermark, float comparedSize) {
        if(watermark == null) return;
        if(watermarkBitmap != null && watermarkInfo != null && watermarkInfo.getId() == watermark.getId()) {
            return;
        }
        watermarkBitmap = decodeRawResource(TheApplication.getAppContext(), watermark.getResourceId(), comparedSize);
        watermarkInfo = watermark;
    }

    /**
     * Returns null for a null or recycled source, and on Eclair and older returns the bitmap
     * unchanged. Otherwise the EXIF angle of srcPath decides whether rotateBitmap builds a turned
     * copy, which recycles src on success. An empty path, a zero angle, a VerifyError or an
     * OutOfMemoryError all give src back as it is. A null from rotateBitmap comes back as null.
     */
    public Bitmap correctOrientation(Bitmap src, String srcPath) {
        if (null == src || src.isRecycled())
            return null;
        Bitmap bitmap = null;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR) {
            return src;
        }
        try {
            int rotate = 0;
            if(srcPath.length() > 0) {
                rotate = readExifRotation(srcPath);
            }
            if (rotate > 0) {
                bitmap = rotateBitmap(src, rotate);
            } else {
                bitmap = src;
            }
        } catch (VerifyError e) {
            e.printStackTrace();
            bitmap = src;
        } catch (OutOfMemoryError e) {
        	e.printStackTrace();
			bitmap = src;
        }

        return bitmap;
    }

    /**
     * Loads android.media.ExifInterface by name and calls its constructor and getAttribute
     * reflectively. EXIF values 3, 6 and 8 give 180, 90 and 270 degrees. Every other value, a
     * missing tag and any exception give 0, so the result is always 0, 90, 180 or 270.
     */
    @SuppressWarnings("rawtypes")
    public int readExifRotation(String origImgPath) {
        int angle = 0;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR) {
            return 0;
        }

        try {
            Class<?> exifClass = Class.forName("android.media.ExifInterface");

            Constructor<?> exifConstructor = exifClass.getConstructor(new Class[] { String.class });

            Object exifInstance = exifConstructor.newInstance(new Object[] { origImgPath });
            if (exifInstance == null) {
                return 0;
            }

            Method getAttribute = exifInstance.getClass().getMethod("getAttribute", new Class[] { String.class });
            if (getAttribute == null) {
                return 0;
            }

            String tag = (String) getAttribute.invoke(exifInstance, "Orientation");
            if (tag == null) {
                return 0;
            }

            if (tag.equals("3")) {
                angle = 180;
            } else if (tag.equals("6")) {
                angle = 90;
            } else if (tag.equals("8")) {
                angle = 270;
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return angle;
    }

    /**
     * Allocates a white width by height ARGB_8888 canvas and draws the bitmap centred on it,
     * scaled so the bitmap's shorter side becomes width. Height plays no part in the scale, so any
     * overflow is cut off. For example, 800 by 600 onto 400 by 300 scales by 400/600, about 0.667,
     * to about 533 by 400. That cuts about 67 pixels from each side and 50 from top and bottom.
     * Returns null when the canvas or the scaled watermark can't be allocated.
     */
    public Bitmap composeCanvas(Bitmap bitmap, int width, int height, boolean watermark) {
        final int CONST_CANVAS_BACKGROUND_COLOR = 0xffffffff;
        final int CONST_CANVAS_BUFFER_ANTI_ALIAS_FLAG = (Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Bitmap scaled = null;
        try{
        	scaled = createBitmapSafe(width, height, Config.ARGB_8888);
        }
        catch (OutOfMemoryError e) {
        	e.printStackTrace();
			return null;
		} catch (java.lang.NullPointerException e) {
			e.printStackTrace();
			return null;
		}

        if (null == scaled) {
            return null;
        }

        Canvas canvas = new Canvas(scaled);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, CONST_CANVAS_BUFFER_ANTI_ALIAS_FLAG));
        canvas.drawColor(CONST_CANVAS_BACKGROUND_COLOR);

        Matrix matrix = new Matrix();

        final float scale_width_ratio, scale_height_ratio, max_scale_ratio;
        final int file_width = bitmap.getWidth() < bitmap.getHeight() ? bitmap.getWidth():bitmap.getHeight();

        scale_width_ratio = (float) width / file_width;
        // Moves the bitmap's centre onto the canvas centre first; the scale below is taken about
        // that same point, so the image stays centred.
        matrix.postTranslate(width / 2f - bitmap.getWidth() / 2f, height / 2f - bitmap.getHeight() / 2f);
        max_scale_ratio = scale_width_ratio;
        matrix.postScale(max_scale_ratio, max_scale_ratio, width / 2f, height / 2f);

        canvas.drawBitmap(bitmap, matrix, new Paint());
        
        if(watermark) {
        	// The watermark is drawn only when setWatermark has loaded one that is still
        	// unrecycled; otherwise the canvas is returned without it even when watermark is true.
        	if(watermarkInfo != null && (watermarkBitmap != null && !watermarkBitmap.isRecycled())){
	        	// Watermark width becomes getScale() (its size) of the canvas width.
	        	float ratio = watermarkInfo.getScale() * width / watermarkBitmap.getWidth();
	        	Bitmap scaleWatermark = null;
                try {
                    scaleWatermark = scaleBitmap(watermarkBitmap, ratio, false);
                } catch (OutOfMemoryError e) {
                }
	        	// A failed watermark scale fails the whole composition instead of returning the
	        	// image without a watermark.
	        	if(scaleWatermark == null){
	                    return null;
	                }
	        	// ApplyWatermark
	        	float margin = WatermarkDefaults.MARGIN_RATIO * width;
	        	// Places the watermark margin pixels in from the right and bottom edges. For
	        	// example, a 400 by 300 canvas, a 100 by 50 watermark and a margin of 8 give (292,
	        	// 242).
	        	float dx = width - scaleWatermark.getWidth() - margin;
	        	float dy = height - scaleWatermark.getHeight() - margin;
                canvas.drawBitmap(scaleWatermark, dx, dy, new Paint());
                // Only the temporary scaled copy is recycled; the cached watermarkBitmap stays for
                // the next call.
                scaleWatermark.recycle();
        	}
        }
        
        return scaled;
    }


    /**
     * Swaps the bounds when the EXIF angle is 90 or 270, where angle/90 is odd (90 gives 1, 270
     * gives 3, 180 gives 2). It also swaps them for orientation 2 or 4, which makes a quarter
     * turn. This way the targets are compared with the upright size. An image that already fits
     * gets 1. Otherwise the limiting side sets a truncated ratio: 4000 by 3000 into 1000 by 1000
     * compares ratios 1.0 and 1.33 and returns 4000/1000 = 4.
     */
    private int computeSampleSize(String origImgPath, BitmapFactory.Options options, int targetWidth, int targetHeight, int orientation) {
    	int inputWidth  = options.outWidth;
    	int inputHeight = options.outHeight;
    	final int rotateValue = readExifRotation(origImgPath);

    	if (rotateValue/90%2 == 1 || orientation == 2 || orientation == 4) {
       		inputWidth  = options.outHeight;
       		inputHeight = options.outWidth;
    	}

        if (inputWidth <= targetWidth && inputHeight <= targetHeight) {
            return 1;
        } else {
            final float targetRatio   = targetWidth * 1.0f / targetHeight;
            final float srcRatio      = inputWidth * 1.0f / inputHeight;
            return (targetRatio > srcRatio) ? (int) (inputHeight * 1.0f / targetHeight) : (int) (inputWidth * 1.0f / targetWidth);
        }
    }

    /**
     * Rounds a sample size up: to the next power of two up to 8, and to the next multiple of 8
     * above that. So 3 gives 4, 5 gives 8, 9 gives 16 and 17 gives 24, while 1 and below give 1.
     */
    public int roundUpSize(int n) {
        int result;
        if (n <= 8) {
            for (result = 1; result < n; result <<= 1)
                ;
        } else {
            result = (n + 7) / 8 * 8;
        }
        return result;
    }

    /**
     * Samples by the short side of the upright image, or by the long side when it exceeds about
     * 16:9 of the short one, so such wide images end with their long side near reqWidth. With
     * reqWidth 1000, 4000 by 3000 (ratio 1.33) gives 3000/1000 = 3. By contrast, 4000 by 1000
     * (ratio 4.0) gives 4000/1000 = 4. The sample is truncated and at least 1.
     */
    public Bitmap decodeScaled(String origImgPath, int reqWidth) {
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(origImgPath, options);

		int inputWidth  = options.outWidth;
		int inputHeight = options.outHeight;
		final int rotateValue = readExifRotation(origImgPath);
		if (rotateValue/90%2 == 1) {
			inputWidth  = options.outHeight;
			inputHeight = options.outWidth;
		}

		Bitmap slimBitmap = null, resultBitmap = null;
		options.inJustDecodeBounds = false;
		int srcSmallWidth  = 0;
		int srcSmallHeight = 0;
		int srcBigWidth    = 0;

		if (inputWidth > inputHeight) {
			srcBigWidth         = inputWidth;
			srcSmallHeight      = inputHeight;
		} else {
			srcBigWidth         = inputHeight;
			srcSmallHeight      = inputWidth;
		}

		// Both "small" variables hold the short side, so checkAspectRatio is long side over short
		// side.
		srcSmallWidth = srcSmallHeight;

		final float checkAspectRatio = (float)srcBigWidth / srcSmallWidth;
		final double targetAspectRatio = 1.7778;      // about 16:9

		// only images wider than the target ratio are sampled by their long side
		final boolean checkSlimBitmap = checkAspectRatio > targetAspectRatio;
		if (!checkSlimBitmap) {
			srcBigWidth = srcSmallWidth;
		}

		float fSampleSize = (float) srcBigWidth / reqWidth;
		int nSampleSize = (int)fSampleSize;

		if (nSampleSize < 1) {
			nSampleSize = 1;
		}
		options.inSampleSize = nSampleSize;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		try {
			slimBitmap = BitmapFactory.decodeFile(origImgPath, options);
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
		} catch (java.lang.NullPointerException e) {
			e.printStackTrace();
		}

		// A null here means the decode failed or ran out of memory. One retry follows, after a GC
		// at double the sample size, and a second failure leaves the result null.
		if (slimBitmap == null) {
			try {
				System.gc();
				nSampleSize *= 2 ;
				options.inSampleSize = nSampleSize;
				slimBitmap = BitmapFactory.decodeFile(origImgPath, options);
			} catch(OutOfMemoryError e) {
				e.printStackTrace();
			} catch(java.lang.NullPointerException e) {
				e.printStackTrace();
			}
		}

		if (slimBitmap != null) {
			resultBitmap = correctOrientation(slimBitmap, origImgPath);
		}

		return resultBitmap;
    }

    /**
     * Like decodeScaled but always samples by the long side, so 4000 by 3000 with reqWidth 1000
     * uses 4 instead of 3. The doubled retry runs only when the first decode throws
     * OutOfMemoryError, not when it returns null.
     */
    public Bitmap decodeScaledFast(String origImgPath, int reqWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap resultBitmap = null;

        BitmapFactory.decodeFile(origImgPath, options);

        int inputWidth  = options.outWidth;
        int inputHeight = options.outHeight;
        final int rotateValue = readExifRotation(origImgPath);
        if (rotateValue / 90 % 2 == 1) {
            inputWidth = options.outHeight;
            inputHeight = options.outWidth;
        }

        options.inJustDecodeBounds = false;

        int srcWidth = 0;

        if (inputWidth > inputHeight) {
            srcWidth = inputWidth;
        } else {
            srcWidth = inputHeight;
        }

        float fSampleSize = (float) srcWidth / reqWidth;
        int nSampleSize = (int) fSampleSize;

        if (nSampleSize < 1) {
            nSampleSize = 1;
        }
        options.inSampleSize = nSampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        try {
            resultBitmap = BitmapFactory.decodeFile(origImgPath, options);
        } catch (OutOfMemoryError oome) {
            try {
                System.gc();
                nSampleSize *= 2 ;
                options.inSampleSize = nSampleSize;
                resultBitmap = BitmapFactory.decodeFile(origImgPath, options);
            }  catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch(java.lang.NullPointerException e) {
                e.printStackTrace();
            }
            oome.printStackTrace();
        } catch (java.lang.NullPointerException e) {
            e.printStackTrace();
        }

        if (resultBitmap != null) {
            resultBitmap = correctOrientation(resultBitmap, origImgPath);
        }

        return resultBitmap;
    }

    public Bitmap decodeSampled(String origImgPath, int targetWidth, int targetHeight) {
    	return decodeWithRotation(origImgPath, targetWidth, targetHeight, 1);
    }

    /**
     * Reads the bounds first; sizes of -1 mean the file could not be read, which gives null. The
     * sample size comes from computeSampleSize. rotateToOrientation then applies the requested
     * turn, and correctOrientation applies the EXIF angle.
     */
    public Bitmap decodeWithRotation(String origImgPath, int targetWidth, int targetHeight, int orientation) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bm = BitmapFactory.decodeFile(origImgPath, options);

        if (options.outWidth == -1 || options.outHeight == -1) {
            return null;
        }

        Bitmap preBm = null;
        int sampleSize = computeSampleSize(origImgPath, options, targetWidth, targetHeight, orientation);
        if(sampleSize < 1) {
            sampleSize = 1;
        }

        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        try {
            preBm = BitmapFactory.decodeFile(origImgPath, options);
            preBm = rotateToOrientation(preBm, orientation);
        }catch(OutOfMemoryError oom) {
        	oom.printStackTrace();
        	preBm = null;
        } catch (java.lang.NullPointerException e) {
			e.printStackTrace();
			preBm = null;
		}

        if (null == preBm) {
            try {
                // retry with a rounded-up sample size that is larger than the first one
                sampleSize = roundUpSize(sampleSize);
                // options.inSampleSize still holds the first size, so the retry is always coarser:
                // 3 rounds to 4, 4 stays 4 and is doubled to 8, and 1 becomes 2.
                if (sampleSize <= options.inSampleSize) {
                    sampleSize = sampleSize * 2;
                }
                options.inSampleSize = sampleSize;
                preBm = BitmapFactory.decodeFile(origImgPath, options);
                preBm = rotateToOrientation(preBm, orientation);
            } catch(OutOfMemoryError oom) {
                oom.printStackTrace();
            } catch (java.lang.NullPointerException e) {
    			e.printStackTrace();
    		}
        }

        if (preBm == null) {
            return null;
        }

        bm = correctOrientation(preBm, origImgPath);

        if (null == bm) {
            return null;
        }
        
        return bm;
    }


    /**
     * Reads the bounds from the stream's file descriptor and picks a sample size that brings the
     * pixel count down toward targetWidth times targetHeight. It then decodes again from the same
     * descriptor with the requested config. Returns null for unreadable data or after an exception
     * or OutOfMemoryError.
     */
    public Bitmap decodeStream(FileInputStream fis, int targetWidth, int targetHeight, Bitmap.Config config) {
        Bitmap resultBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        options.inJustDecodeBounds = true;

        try {
            final FileDescriptor decodeFileDescriptor = fis.getFD();
            BitmapFactory.decodeFileDescriptor(decodeFileDescriptor, null, options);
            // A minSideLength of -1 drops the side constraint, so only the pixel budget counts.
            // For example, 4000 by 3000 with a 1000 by 750 target gets sqrt(12000000/750000) = 4.
            options.inSampleSize = calculateInSampleSize(options, -1, (targetWidth * targetHeight));
            options.inJustDecodeBounds = false;
            resultBitmap = BitmapFactory.decodeFileDescriptor(decodeFileDescriptor, null, options);

            if (options.outWidth == -1 || options.outHeight == -1) {
                return null;
            }

            final String type = FileTypeUtils.detectType(fis);
            fis.close();
            if (FileTypeUtils.normalizeType(type).equals("gif")) {
                // A GIF result is replaced by a mutable ARGB_8888 copy, and the decoded original
                // is recycled.
                Bitmap bitmap = resultBitmap.copy(Config.ARGB_8888, true);
                resultBitmap.recycle();
                resultBitmap = bitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError oom) {
            Log.d(BitmapUtils.class.getSimpleName(), oom.getMessage());
            oom.getMessage();
        }

        return resultBitmap;
    }

    /**
     * Rounds the raw ratio the same way roundUpSize does: to powers of two up to 8 and to
     * multiples of 8 above that, so a raw 3 becomes 4 and a raw 10 becomes 16.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int computeSize = computeSampleRatio(options, minSideLength, maxNumOfPixels);
        if (computeSize <= 8) {
            int roundedSize = 1;
            while (roundedSize < computeSize) {
                roundedSize <<= 1;
            }
            return roundedSize;
        }
        return ((computeSize + 7) / 8) * 8;
    }

    /**
     * Returns the larger of two sizes, where -1 drops that constraint. One is the pixel-budget
     * size, ceil(sqrt(width x height / maxNumOfPixels)). The other is the side size, the smaller
     * of width and height each divided by minSideLength and floored. With both -1 the result is 1.
     * For example, 4000 by 3000 with a budget of 1000000 and minSideLength 500 gives ceil(3.46) =
     * 4 and min(8, 6) = 6, so 6.
     */
    private static int computeSampleRatio(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double sampleSizeRawW = (double)options.outWidth;
        double sampleSizeRawH = (double)options.outHeight;

        final int initialSize;
        if (maxNumOfPixels == -1) {
            initialSize = 1;
        } else {
            initialSize = (int)Math.ceil(Math.sqrt(sampleSizeRawW * sampleSizeRawH / maxNumOfPixels));
        }

        final int minSideSample;
        if (minSideLength == -1) {
            // 128 is never returned: with minSideLength -1, every branch below ends in
            // initialSize, or in 1 when maxNumOfPixels is also -1.
            minSideSample = 128;
        } else {
            minSideSample = (int)Math.min(Math.floor(sampleSizeRawW / minSideLength), Math.floor(sampleSizeRawH / minSideLength));
        }

        if (minSideSample < initialSize) {
            return initialSize;
        }

        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return initialSize;
        } else {
            return minSideSample;
        }
    }
    public Bitmap scaleBitmap(Bitmap bitmap, float ratio, final boolean recycle){
        return scaleBitmapXY(bitmap, ratio, ratio, recycle);
    }

	/**
	 * Allocates a bitmap of the source size times each ratio, truncated, and draws the source
	 * through a scale matrix with filtering; 200 by 100 at 0.5 and 0.25 gives 100 by 25. Returns
	 * null when allocation fails, including when a side truncates to 0, which createBitmap
	 * rejects. The source is recycled only when recycle is true and scaling succeeded.
	 */
	public Bitmap scaleBitmapXY(Bitmap src, float xRatio, float yRatio, final boolean recycle){
		Bitmap scaled = null;
        try{
			scaled = createBitmapSafe((int) (src.getWidth() * xRatio), (int) (src.getHeight() * yRatio), Config.ARGB_8888);
        }
        catch (OutOfMemoryError e) {
		}
        if (null == scaled) {
            return null;
        }
		Canvas canvas = new Canvas(scaled);
		Matrix matrix = new Matrix();
		matrix.postScale(xRatio, yRatio);
	    canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
	    Paint paint = new Paint();
	    paint.setAntiAlias(true);
	    paint.setFilterBitmap(true);
		canvas.drawBitmap(src, matrix, paint);
		if(recycle){
			src.recycle();
		}
		return scaled;
	}

    /**
     * Tries Bitmap.createBitmap up to three times, calling System.gc() twice before each retry. A
     * null result, a NullPointerException or an IllegalArgumentException counts as failure, and a
     * null config becomes ARGB_8888. OutOfMemoryError is not caught here; every caller in this
     * class catches it. Invalid dimensions fail on every attempt and give null.
     */
    public static Bitmap createBitmapSafe(int width, int height,Config config) {
    	Bitmap bitmap = null;
    	boolean initFlag = false;
    	
    	if(config == null)config = Config.ARGB_8888;

    	try {
    		bitmap = Bitmap.createBitmap(width, height, config);
    	} catch (java.lang.NullPointerException e) {
    		e.printStackTrace();
    		initFlag = true;
    	} catch (java.lang.IllegalArgumentException e) {
    		e.printStackTrace();
    		initFlag = true;
    	}

    	if (bitmap == null || initFlag == true) {
    		System.gc();
        	System.gc();
        	initFlag = false;

        	try {
        		bitmap = Bitmap.createBitmap(width, height, config);
        	} catch (java.lang.NullPointerException e) {
        		e.printStackTrace();
        		initFlag = true;
        	} catch (java.lang.IllegalArgumentException e) {
        		e.printStackTrace();
        		initFlag = true;
        	}
    	}

    	if (bitmap == null || initFlag == true) {
        	//try one more time
        	System.gc();
        	System.gc();

        	try {
        		bitmap = Bitmap.createBitmap(width, height, config);
        	} catch (java.lang.NullPointerException e) {
        		e.printStackTrace();
        	} catch (java.lang.IllegalArgumentException e) {
        		e.printStackTrace();
        	}
    	}

    	return bitmap;
    }

    /** Orientation 2, 3 and 4 turn the bitmap by 270, 180 and 90 degrees; others leave it as it is. */
    private static Bitmap rotateToOrientation(Bitmap bitmap, int orientation) {
        if(orientation == 2) {
            return rotateBitmap(bitmap, 270);
        }else if(orientation == 3) {
            return rotateBitmap(bitmap, 180);
        }else if(orientation == 4) {
            return rotateBitmap(bitmap, 90);
        }
        return bitmap;
    }

    /**
     * Turns the source about its centre: the centre is moved to the origin, rotated, then moved to
     * the output's centre. The output's sides swap when angle is not a multiple of 180. For
     * example, 400 by 300 at 90 gives 300 by 400, with centre (200, 150) ending at (150, 200). The
     * source is recycled once drawing succeeds.
     */
    public static Bitmap rotateBitmap(Bitmap source, int angle) {
    	final int xOffset = (angle % 180 != 0) ? source.getHeight() : source.getWidth();
    	final int yOffset = (angle % 180 != 0) ? source.getWidth()  : source.getHeight();
    	final Matrix matrix = new Matrix();

    	matrix.postTranslate(-source.getWidth() / 2f, -source.getHeight() / 2f);
        matrix.postRotate(angle);
        matrix.postTranslate(xOffset / 2f, yOffset / 2f);

        Bitmap bitmap = null;
        try{
        	bitmap = createBitmapSafe(xOffset, yOffset,Config.ARGB_8888);
        }
        catch (OutOfMemoryError e) {
        	e.printStackTrace();
		} catch (java.lang.NullPointerException e) {
			e.printStackTrace();
		}

        // When full size can't be allocated, a half-size bitmap is tried. The extra 0.5 scale
        // about the origin maps the centre (150, 200) to (75, 100), the centre of a 150 by 200
        // bitmap. If that fails too, null is returned and the source stays unrecycled.
        if (null == bitmap) {

            try{
            	bitmap = createBitmapSafe(xOffset / 2, yOffset / 2,Config.ARGB_8888);
            	matrix.postScale(0.5f, 0.5f);
            }
            catch (OutOfMemoryError e) {
            	e.printStackTrace();
            	return null;
    		} catch (java.lang.NullPointerException e) {
    			e.printStackTrace();
    			return null;
    		}

            if (null == bitmap) {
                return null;
            }
        }
        Canvas canvas = new Canvas(bitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        canvas.drawBitmap(source, matrix, paint);

        source.recycle();

        return bitmap;
    }

    /**
     * Clears the watermark, recycles its bitmap unless already recycled and drops the instance, so
     * the next getInstance builds a new one; does nothing when no instance exists.
     */
    public static void release() {
        if(instance == null) {
            return;
        }
        instance.watermarkInfo = null;
        if(instance.watermarkBitmap != null && !instance.watermarkBitmap.isRecycled()) {
            instance.watermarkBitmap.recycle();
        }
        instance = null;
    }

    /** Width and height of an image file, or null when it is not a readable image. */
    public static Pair<Integer, Integer> getDimension(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode reads the header without allocating pixels, so the sizes are those
        // stored in the file, before any EXIF rotation.
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return new Pair<>(options.outWidth, options.outHeight);
    }

    /** The bytes the bitmap's pixels take, the size an LruCache of bitmaps counts. */
    public static int getBitmapSize(Bitmap bitmap) {
        return bitmap.getAllocationByteCount();
    }
}
