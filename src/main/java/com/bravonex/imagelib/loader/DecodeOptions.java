/*
 * Holds the target width and height, bitmap config and rotation in degrees used when decoding one
 * request.
 */
package com.bravonex.imagelib.loader;

import android.graphics.Bitmap;

public class DecodeOptions { 
	public int width, height, rotation;
	public Bitmap.Config config;
	
	public DecodeOptions(int width, int height, Bitmap.Config config, int rotation) {
		this.width = width;
		this.height = height;
		this.config = config;	
		this.rotation = rotation;
	}
	
}
