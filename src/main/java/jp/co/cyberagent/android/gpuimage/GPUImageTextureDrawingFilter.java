/*
 * Draws one texture onto the quad given by its Drawable2d and scales every color channel by an
 * alpha factor. The texture id and geometry are stored on the filter, and both onDraw methods use
 * them instead of the arguments passed in. Neither draws until a drawable is set and the texture
 * id is not -1.
 */
package jp.co.cyberagent.android.gpuimage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.gles.Drawable2d;
import jp.co.cyberagent.android.gpuimage.gles.PGCustomizableDrawable2d;

public class GPUImageTextureDrawingFilter extends GPUImageFilter {

    private Drawable2d mDrawable2d;
    private int mTextureId;
    private Bitmap      mBitmap;

    private int mGLUniformAlphaRatioLocation = 0;
    private float mAlpha = 1.0f;
    private int mGLDrawMode; // kept only: the library's GPUImageFilter draws triangle strips

    /**
     * All four channels, alpha included, are multiplied by alphaRatio; with alphaRatio 0.5, a
     * texel (1.0, 0.6, 0.2, 1.0) becomes (0.5, 0.3, 0.1, 0.5).
     */
    public static final String ALPHA_FILTER_FRAGMENT_SHADER = "" +
	    "varying highp vec2 textureCoordinate;\n" +
	    " \n" +
	    "uniform sampler2D inputImageTexture;\n" +
	    "uniform highp float alphaRatio;\n" +
	    " \n" +
	    "void main()\n" +
	    "{\n" +
	    "     highp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
	    "     gl_FragColor = alphaRatio * color;\n" +
	    "}";


    public GPUImageTextureDrawingFilter() {
        super("" +
                "attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", ALPHA_FILTER_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
	    super.onInit();
	    // The uniform location stays 0 until the program exists, so the stored alpha is sent again
	    // here with the real location.
	    mGLUniformAlphaRatioLocation = GLES20.glGetUniformLocation(getProgram(), "alphaRatio");
	    setAlpha(mAlpha);
    }

    public int getTextureId() {
        return mTextureId;
    }

    public void setTextureId(int textureId) {
        this.mTextureId = textureId;
    }

    public Drawable2d getDrawable() {
        return mDrawable2d;
    }

    public void setDrawable(Drawable2d drawable2d) {
        this.mDrawable2d = drawable2d;
        if (drawable2d instanceof PGCustomizableDrawable2d) {
            mGLDrawMode = ((PGCustomizableDrawable2d)drawable2d).getGLDrawMode();
        }
    }

    public void setBitmap(Bitmap bitmap){
        // Recycled bitmaps are rejected, while null is accepted and clears the stored bitmap.
        if (bitmap != null && bitmap.isRecycled()) {
            return;
        }
        mBitmap = bitmap;
    }

    public void setAlpha(float alpha) {
	    // Values outside 0 to 1 are ignored, so setAlpha(1.2f) keeps the previous alpha.
	    if(alpha > 1.0f || alpha < 0.0f) {
	        return;
        }
	    mAlpha = alpha;
	    setFloat(mGLUniformAlphaRatioLocation, alpha);
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {

        if (mDrawable2d == null)    return;
        if (mTextureId == -1)       return;

        super.onDraw(mTextureId, mDrawable2d.getVertexArray(), mDrawable2d.getTexCoordArray());
    }

    public void onDraw(int framebuffer) {

        if (mDrawable2d == null)    return;
        if (mTextureId == -1)   return;

        // Binds the given framebuffer first, so this item can be drawn into a target other than
        // the one currently bound.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        super.onDraw(mTextureId, mDrawable2d.getVertexArray(), mDrawable2d.getTexCoordArray());
    }

}
