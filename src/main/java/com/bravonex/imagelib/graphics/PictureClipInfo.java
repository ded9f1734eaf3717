/*
 * Holds a recorded Picture with its bounds, plus an optional path and clip bounds. Construction
 * and setters are package-private, and only the picture and the path can be read from outside the
 * package.
 */
package com.bravonex.imagelib.graphics;

import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;

public class PictureClipInfo {
    private Picture picture;
    private RectF bounds;
    private RectF clipBounds = null;
    private Path path;

    PictureClipInfo(Picture picture, RectF bounds) {
        this.picture = picture;
        this.bounds = bounds;
    }

    void setClipBounds(RectF clipBounds) {
        this.clipBounds = clipBounds;
    }

    void setPath(Path path) {
        this.path = path;
    }

    public Picture getPicture() {
        return picture;
    }

    public Path getPath() {
        return path;
    }
}
