/*
 * Reads the EXIF orientation tag from an image file path or a content Uri, turns it into a
 * rotation angle, applies that angle to a bitmap, and writes an orientation value back to a file.
 * rotateBitmapByExif relies on the path-based getExifRotation, which maps the three pure rotation
 * orientations to 90, 180 or 270 degrees and everything else to 0. The Uri overload returns the
 * raw tag value rather than degrees. Most failures are swallowed or sent to CrashReporter rather
 * than thrown, so callers usually get 0 or the input bitmap back.
 */
package com.bravonex.baselib.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.bravonex.baselib.config.CrashReporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ExifUtils {

	/**
	 * Do a simple bitmap rotate
	 */
	public static Bitmap rotateBitmapByExif(Bitmap bmp, String filePath){
		try{
			if (bmp != null && !bmp.isRecycled()) {
				int rotation = 0;
				// An empty path skips EXIF reading and leaves rotation at 0, so the bitmap is
				// returned unchanged.
				if (filePath.length() > 0) {
					rotation = getExifRotation(filePath);
				}
				// Only a positive angle builds a new bitmap. For example, ORIENTATION_ROTATE_90
				// yields 90 and a copy with width and height swapped.
				if (rotation > 0) {
					Matrix matrix = new Matrix();
					matrix.setRotate(rotation);
					// The original bitmap is not recycled here, so the caller still owns it
					// alongside the rotated copy.
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
				}
			} else {
				return null;
			}
		}catch (VerifyError e){
			e.printStackTrace();
		}
		return bmp;
	}

	/**
	 * Get the exif rotation from the filePath
	 */
	public static int getExifRotation(String filePath) {
		try {
			ExifInterface exif = new ExifInterface(filePath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			int rotate = 0;
			// Normal, undefined, flipped and transposed orientations match no case and yield 0.
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;				
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
			}
			return rotate;
		} catch (Exception e) {
			CrashReporter.reportException(e);
			return 0;
		}
	}

	/**
	 * Obtain the EXIF Orientation-TAG for an Uri
	 *
	 * @param context
	 *            Application-Context
	 * @param imageUri
	 *            Uri of the image
	 * @return the EXIF-TAG-INT or 0 if it can't access to it
	 */
	public static int getExifRotation(Context context, Uri imageUri) {
		InputStream imageStream = null;
		int rotation = 0;

		try {
			imageStream = context.getContentResolver().openInputStream(imageUri);
			ExifInterface exif = new ExifInterface(imageStream);
			// This is the raw orientation constant, not degrees, so callers must map it
			// themselves.
			rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			return rotation;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (RuntimeException e) {
			CrashReporter.reportException(new Throwable("A problem happened when requriring EXIF for image-rotation: " + e.getMessage()));
		} finally {
			// The stream is closed on every path, and any failure to close it is ignored.
			if (imageStream != null) {
				try {
					imageStream.close();
				} catch (IOException e) {
				}
			}
		}
		return 0;
	}

	/**
	 * Writes rotate verbatim as the orientation tag, and IO errors are ignored. Because
	 * getExifRotation(String) only recognises the rotation constants, passing degrees such as 90
	 * would read back as 0.
	 */
	public static void setExifOrientation(File file, int rotate) {
		try {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(rotate));
			exif.saveAttributes();
		} catch (IOException e) {
		}
	}

}
