package com.bravonex.imagelib.loader;

import android.graphics.Bitmap;

/**
 * Target width and height, bitmap config, and rotation in degrees, applied only when positive.
 */
public class DecodeOptions { 
	public int width, height, rotation;
	public Bitmap.Config config;
	
	public DecodeOptions(int w, int h, Bitmap.Config c, int r) {
		this.width = w;
		this.height = h;
		this.config = c;	
		this.rotation = r;
	}
	
}
