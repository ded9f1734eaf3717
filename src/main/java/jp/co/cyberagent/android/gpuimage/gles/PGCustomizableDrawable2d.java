package jp.co.cyberagent.android.gpuimage.gles;

import android.graphics.PointF;
import android.opengl.GLES20;

/**
 * A Drawable2d whose coordinates are built from key points of an image of the given size; the
 * subclass fills the buffers and answers how many floats they hold.
 */
public abstract class PGCustomizableDrawable2d extends Drawable2d {
    protected float mWidth;
    protected float mHeight;
    protected int mCoordLength;
    protected int mGLDrawMode = GLES20.GL_TRIANGLE_STRIP;

    protected void init(PointF[] initialPoints, float width, float height) {
        mWidth = width;
        mHeight = height;
        mCoordLength = onCoordinatesInited(initialPoints);
        onPostInited();
    }

    public int getGLDrawMode() {
        return mGLDrawMode;
    }

    protected abstract int onCoordinatesInited(PointF[] initialPoints);

    protected abstract int onCoordinatesUpdated(PointF[] updatedPoints);

    protected abstract void onPostInited();

    protected abstract void onPostUpdated();
}
