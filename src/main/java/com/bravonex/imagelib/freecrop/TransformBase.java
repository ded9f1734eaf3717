/*
 * Holds the transforms that map image pixels to the screen: a display transform that fits the
 * image, a view transform, and a user matrix that gathers interactive moves. Each setter stores
 * its parts and rebuilds the matrix and its inverse together, so the inverse stays in step with
 * the forward matrix. Rotations are stored in radians and read back in degrees.
 */
package com.bravonex.imagelib.freecrop;

import android.graphics.Matrix;

public abstract class TransformBase {
    protected int imageWidth, imageHeight;
    protected float displayScale = 1f;
    protected float displayX, displayY;
    protected float viewX, viewY;
    protected float viewScale;
    protected float viewRotation;

    protected float displayRotation;
    protected Matrix displayMatrix;
    /**
     * Refilled by updateDisplayMatrix; touch code maps screen points through it into image pixels.
     */
    protected Matrix displayInverse = new Matrix();
    protected Matrix viewMatrix;

    protected Matrix viewInverse = new Matrix();

    protected Matrix userMatrix = new Matrix();
    protected Matrix baseMatrix = new Matrix();

    public float userScaleX = 1f;
    public float userScaleY = 1f;
    protected float userRotation = 0f;

    public void setDisplayTransform(float x, float y, float scale, float rotation) {
        displayX = x;
        displayY = y;
        displayScale = scale;
        displayRotation = rotation;
        updateDisplayMatrix();
    }

    public void setViewTransform(float x, float y, float scale, float rotation) {
        viewX = x;
        viewY = y;
        viewScale = scale;
        viewRotation = rotation;
        updateViewMatrix();
    }

    public float getDisplayRotation() {
        return (float) Math.toDegrees(displayRotation);
    }

    public float getViewRotation() {
        return (float) Math.toDegrees(viewRotation);
    }

    protected void updateDisplayMatrix() {
        // Scale, then rotate about the origin, then translate: with scale 0.5, no rotation and
        // offset (0, 150), image point (100, 100) lands at (50, 200).
        displayMatrix = new Matrix();

        float degrees = getDisplayRotation();
        displayMatrix.postScale(displayScale, displayScale);
        displayMatrix.postRotate(degrees);
        displayMatrix.postTranslate(displayX, displayY);
        displayMatrix.invert(displayInverse);
    }

    protected void updateViewMatrix() {
        viewMatrix = new Matrix();

        float degrees = getViewRotation();
        viewMatrix.postScale(viewScale, viewScale);
        viewMatrix.postRotate(degrees);
        viewMatrix.postTranslate(viewX, viewY);
        viewMatrix.invert(viewInverse);
    }

    public void translateUser(float tdx, float tdy) {
        float[] delta = {tdx, tdy};

        userMatrix.postTranslate(delta[0], delta[1]);
    }

    public void scaleUser(float scaleX, float scaleY, float cx, float cy) {
        // Running product of every scale applied, kept beside the matrix.
        userScaleX *= scaleX;
        userScaleY *= scaleY;

        userMatrix.postScale(scaleX, scaleY, cx, cy);
    }

    public void rotateUser(float degrees, float x, float y) {
        userMatrix.postRotate(degrees, x, y);
        // Running total in degrees.
        userRotation += degrees;
    }

    public Matrix getDisplayMatrix() {
        return displayMatrix;
    }

    public Matrix getDisplayInverse() {
        return displayInverse;
    }

    public Matrix getViewMatrix() {
        return viewMatrix;
    }

    public Matrix getUserMatrix() {
        return userMatrix;
    }

    public float getDisplayX() {
        return displayX;
    }

    public float getDisplayY() {
        return displayY;
    }

    public float getDisplayScale() {
        return displayScale;
    }

    public boolean isInside(float x, float y) {
        // The far edge is outside, so x = imageWidth is rejected.
        if (x < 0 || x >= imageWidth)
            return false;

        if (y < 0 || y >= imageHeight)
            return false;

        return true;
    }
}
