/*
 * Draws several textured quads, one for each item, each with its own Drawable2d geometry and
 * texture. Item 0 goes through the inherited program and onDraw. Each later item gets its own
 * pass-through program, compiled in onInit, whose id and locations sit at index item - 1 in the
 * per-program arrays. Textures come either from ids the caller passes or from bitmaps uploaded in
 * onInitialized, and onDestroy deletes only the uploaded ones. Drawables and textures must cover
 * at least itemCount entries before drawing.
 */
package jp.co.cyberagent.android.gpuimage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;
import java.util.Arrays;

import jp.co.cyberagent.android.gpuimage.gles.Drawable2d;

public class GPUImageTexturesDrawingFilter extends GPUImageFilter {

    private Drawable2d[] mDrawable2d;
    private int[] mTextures;
    private Bitmap[] mBitmaps;
    private int mItemCount;
    protected int[] mGLProgIds;
    protected int[] mGLAttribPositions;
    protected int[] mGLUniformTextures;
    protected int[] mGLAttribTextureCoordinates;

    public GPUImageTexturesDrawingFilter(int itemCount) {
        mItemCount = itemCount;
        // With one item or fewer the arrays stay null, and every loop reaches index i - 1 only for
        // i >= 1, so none of them touch these arrays then.
        if (mItemCount > 1) {
            mGLProgIds = new int[mItemCount - 1];
            mGLAttribPositions = new int[mItemCount - 1];
            mGLUniformTextures = new int[mItemCount - 1];
            mGLAttribTextureCoordinates = new int[mItemCount - 1];
        }
    }

    public void setTextureId(int[] textureIds) {
        // The ids are copied, so later changes to the caller's array do not reach this filter.
        mTextures = Arrays.copyOf(textureIds, textureIds.length);
    }

    public void setBitmaps(Bitmap[] bitmaps) {
        mBitmaps = bitmaps;
        // Replaces any ids set earlier with zeros of the bitmaps' length; onInitialized fills in
        // the real ids.
        mTextures = new int[mBitmaps.length];
    }

    public void setDrawable2d(Drawable2d[] drawable2d) {
        mDrawable2d = drawable2d;
    }

    /**
     * Applies only to items after the first, because item 0 is drawn by the inherited onDraw.
     */
    protected int mGLDrawMode = GLES20.GL_TRIANGLE_STRIP;

    public void setDrawMode(int mode) {
        mGLDrawMode = mode;
    }

    @Override
    public void onInit() {

        for (int i = 0; i < mItemCount - 1; i++) {
            mGLProgIds[i] = OpenGlUtils.loadProgram("" +
                    "attribute vec4 position;\n" +
                    "attribute vec4 inputTextureCoordinate;\n" +
                    " \n" +
                    "varying vec2 textureCoordinate;\n" +
                    " \n" +
                    "void main()\n" +
                    "{\n" +
                    "    gl_Position = position;\n" +
                    "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                    "}", "" +
                    "varying highp vec2 textureCoordinate;\n" +
                    " \n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    " \n" +
                    "void main()\n" +
                    "{\n" +
                    "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "}");
            mGLAttribPositions[i] = GLES20.glGetAttribLocation(mGLProgIds[i], "position");
            mGLUniformTextures[i] = GLES20.glGetUniformLocation(mGLProgIds[i], "inputImageTexture");
            mGLAttribTextureCoordinates[i] = GLES20.glGetAttribLocation(mGLProgIds[i], "inputTextureCoordinate");
        }
        // The extra programs are built first, and super.onInit then builds the program used for
        // item 0.
        super.onInit();
    }

    @Override
    public void onInitialized() {
        if (mBitmaps != null && mBitmaps.length > 0) {
            // Indexes mBitmaps and mTextures up to mItemCount, so setBitmaps needs at least
            // itemCount bitmaps. A recycled bitmap leaves its slot at 0.
            for (int i=0; i < mItemCount; i++) {
                if (!mBitmaps[i].isRecycled()) {
                    mTextures[i] = OpenGlUtils.loadTexture(mBitmaps[i], -1, true);
                }
            }
        }
        // mTextures must already be set through setTextureId or setBitmaps when this runs.
        for(int index: mTextures) {
            Log.w("REX", "[onInitialized] bitmap texture ID: " + index);
        }
    }

    @Override
    public void onDestroy() {
        for (int i = 0; i < mItemCount - 1; i++) {
            GLES20.glDeleteProgram(mGLProgIds[i]);
        }
        // Textures are deleted only when bitmaps were given, so ids passed through setTextureId
        // alone stay the caller's to delete. Entries are reset to 0 so that a second destroy does
        // not delete them again.
        if (mBitmaps != null && mBitmaps.length > 0) {
            for (int i = 0; i < mItemCount; i++) {
                if (mTextures[i] > 0) {
                    GLES20.glDeleteTextures(1, mTextures, i);
                    mTextures[i] = 0;
                }
            }
        }
        super.onDestroy();
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // The textureId argument is used as a framebuffer id. It is bound before the null check,
        // so the binding stays even when nothing is drawn.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, textureId);
        if (mDrawable2d == null)    return;
        for (int i = 0; i < mItemCount; i++) {
            if (i == 0) {
                super.onDraw(mTextures[i], mDrawable2d[i].getVertexArray(), mDrawable2d[i].getTexCoordArray());
            } else {
                GLES20.glUseProgram(mGLProgIds[i - 1]);
                // glVertexAttribPointer reads from the buffer's current position, so both buffers
                // are rewound to 0 first.
                mDrawable2d[i].getVertexArray().position(0);
                GLES20.glVertexAttribPointer(mGLAttribPositions[i - 1], 2, GLES20.GL_FLOAT, false,
                        0, mDrawable2d[i].getVertexArray());
                GLES20.glEnableVertexAttribArray(mGLAttribPositions[i - 1]);
                mDrawable2d[i].getTexCoordArray().position(0);
                GLES20.glVertexAttribPointer(mGLAttribTextureCoordinates[i - 1], 2, GLES20.GL_FLOAT, false,
                        0, mDrawable2d[i].getTexCoordArray());
                GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinates[i - 1]);
                // A texture id of -1 skips binding, and the shader then samples whatever texture
                // is bound on unit 0.
                if (mTextures[i] != -1) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
                    GLES20.glUniform1i(mGLUniformTextures[i - 1], 0);
                }
                onDrawArraysPre();
                // Each vertex has two texture coordinates, so the count is the buffer capacity
                // divided by 2; an 8-float buffer gives 4 vertices.
                GLES20.glDrawArrays(mGLDrawMode, 0, mDrawable2d[i].getTexCoordArray().capacity() / 2);
                GLES20.glDisableVertexAttribArray(mGLAttribPositions[i - 1]);
                GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinates[i - 1]);
                // Unbinding after each item keeps one item's texture from carrying into the next
                // pass.
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            }
        }
    }

    public void onDraw(int textureId) {
        // Unlike the other onDraw, an empty drawable array returns before any framebuffer is
        // bound; the drawing steps that follow are the same.
        if (mDrawable2d == null || mDrawable2d.length <= 0)    return;
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, textureId);
        for (int i = 0; i < mItemCount; i++) {
            if (i == 0) {
                Log.w("REX", "[onDraw] i = 0");
                super.onDraw(mTextures[i], mDrawable2d[i].getVertexArray(), mDrawable2d[i].getTexCoordArray());
            } else {
                Log.w("REX", "[onDraw] i = " + i);
                GLES20.glUseProgram(mGLProgIds[i - 1]);
                mDrawable2d[i].getVertexArray().position(0);
                GLES20.glVertexAttribPointer(mGLAttribPositions[i - 1], 2, GLES20.GL_FLOAT, false,
                        0, mDrawable2d[i].getVertexArray());
                GLES20.glEnableVertexAttribArray(mGLAttribPositions[i - 1]);
                mDrawable2d[i].getTexCoordArray().position(0);
                GLES20.glVertexAttribPointer(mGLAttribTextureCoordinates[i - 1], 2, GLES20.GL_FLOAT, false,
                        0, mDrawable2d[i].getTexCoordArray());
                GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinates[i - 1]);
                if (mTextures[i] != -1) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
                    GLES20.glUniform1i(mGLUniformTextures[i - 1], 0);
                }
                onDrawArraysPre();
                GLES20.glDrawArrays(mGLDrawMode, 0, mDrawable2d[i].getTexCoordArray().capacity() / 2);
                GLES20.glDisableVertexAttribArray(mGLAttribPositions[i - 1]);
                GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinates[i - 1]);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            }
        }
    }

}
