package jp.co.cyberagent.android.gpuimage;

import android.opengl.Matrix;

import java.nio.FloatBuffer;

/**
 * Stand-in for the filter of the forked GPUImage that the video effects (videolib.christmas) draw
 * their layers with; the fork can't be had. It is GPUImage 2.1.0's filter plus what the fork adds:
 * a model, view and projection matrix with their product, a scale and an alpha for each layer,
 * and draws that carry the frame's timestamp. Drawing goes to GPUImage's OpenGL ES 2 code, which
 * only a device runs; the transforms are kept for the layer to draw with.
 */
public class GPUImageFilter extends jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter {
    private final float[] mvpMatrix = identity();
    private final float[] projectionMatrix = identity();
    private final float[] viewMatrix = identity();
    private final float[] modelMatrix = identity();
    private float scale = 1.0f;
    private float alpha = 1.0f;
    private long timestamp;

    public GPUImageFilter() {
        super();
    }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    private static float[] identity() {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        return m;
    }

    /** Projection x view x model, as the layer is drawn. */
    public float[] getMvpMatrix() {
        return mvpMatrix;
    }

    public float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    public float[] getViewMatrix() {
        return viewMatrix;
    }

    public float[] getModelMatrix() {
        return modelMatrix;
    }

    /** The layer's base scale, which its animated scale multiplies. */
    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /** The timestamp (ms) of the frame drawn last. */
    public long getTimestamp() {
        return timestamp;
    }

    /** Draws the input texture at this frame's time. */
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, long timestamp) {
        this.timestamp = timestamp;
        onDraw(textureId, cubeBuffer, textureBuffer);
    }

    /** The same; the flag tells whether the texture coordinates are the flipped ones. */
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, long timestamp, boolean flipped) {
        onDraw(textureId, cubeBuffer, textureBuffer, timestamp);
    }
}
