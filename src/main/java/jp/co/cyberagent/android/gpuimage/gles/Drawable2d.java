package jp.co.cyberagent.android.gpuimage.gles;

import java.nio.FloatBuffer;

/**
 * A shape for the drawing filters: its vertex and texture coordinate buffers, two floats a vertex.
 */
public class Drawable2d {
    protected FloatBuffer mVertexArray;
    protected FloatBuffer mTexCoordArray;
    protected int mVertexCount;
    protected int mCoordsPerVertex = 2;

    public FloatBuffer getVertexArray() {
        return mVertexArray;
    }

    public FloatBuffer getTexCoordArray() {
        return mTexCoordArray;
    }
}
