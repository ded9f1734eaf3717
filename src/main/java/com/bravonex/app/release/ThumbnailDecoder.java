/*
 * Callers build a decoder for a path, call decode(), then read the size from getResult(), which
 * stays null until a decode succeeds.
 */
package com.bravonex.app.release;

import android.graphics.BitmapFactory;

import com.bravonex.baselib.common.Pair;

/** Reads an image file's width and height without decoding its pixels. */
public class ThumbnailDecoder {

    private final String path;
    private Pair<Integer, Integer> result;

    public ThumbnailDecoder(String path, BitmapFactory.Options options) {
        this.path = path;
    }

    public void decode() throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // A missing or unreadable file leaves a width or height of zero or below, so it throws
        // here instead of storing a pair.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new Exception("cannot decode " + path);
        }
        // The pair holds the width first, then the height.
        result = new Pair<>(bounds.outWidth, bounds.outHeight);
    }

    public Pair<Integer, Integer> getResult() {
        return result;
    }
}
