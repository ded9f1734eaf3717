/*
 * Runs a bokeh blur through a shader pair read from app assets, sampling a mask bitmap on texture
 * unit 3 through its own texture coordinate attribute. Override dimensions, scale and window size
 * are expected before initialization, because onInitialized derives the iterations, image step,
 * mask step and highlight settings from them, in that order. setMask queues a one-time texture
 * upload with runOnDraw. onDrawArraysPre binds that texture and the mask coordinates before each
 * draw, and onDestroy deletes the texture so a new mask can be loaded.
 */
package jp.co.cyberagent.android.gpuimage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.Rotation;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import com.bravonex.app.common.util.FileUtils;
import com.bravonex.baselib.common.TheApplication;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

public class GPUImageBokehFilter extends GPUImageFilter {

	private static String BOKEH_VERTEX_SHADER = FileUtils.readAssetFile(
			TheApplication.getAppContext(), "shader/bokeh_filter_vertex.glsl");
	
    private static String BOKEH_FRAGMENT_SHADER = FileUtils.readAssetFile(
			TheApplication.getAppContext(), "shader/bokeh_filter_fragment.glsl");
	
    private int mBokehSizeLocation;
    private int mWindowSizeLocation;
    private int mIterationsLocation;
    private int mImageStepLocation;
    private int mMaskStepLocation;
    private int mHighlightMultiplyLocation;
    private int mHighlightThresholdLocation;
    private int mScaleLocation;
    private int mFilterTextureMaskLocation;
    /**
     * Attribute location for the mask's own texture coordinates, which are fed from
     * mTexture2CoordinatesBuffer.
     */
    private int mFilterTextureMaskCoordinateAttribute;

    private float mScale = 1f;
    private float mBokehSize = 1f;
    /**
     * Kernel window size. It starts at 0 and also sets the iteration count and the highlight
     * strength.
     */
    private int mWindowSize;
    private int mIterations = 0;
    
    private float[] mImageStep = new float[2];
    private float[] mMaskStep = new float[2];
    
    private float mHighlightMultiply = 0.0f;
    private float mHighlightThreshold = 0.0f;
    public int mOverrideWidth = -1;
    public int mOverrideHeight = -1;

    /**
     * GL texture name of the mask; -1 means no mask is loaded.
     */
    private int mFilterTextureMask = -1;
    private static final String TAG = "GPUImageBokehFilter";
    private ByteBuffer         mTexture2CoordinatesBuffer;
    
    
    public GPUImageBokehFilter() {
        this(0f);
    }


    public GPUImageBokehFilter(float bokehSize) {
        super(BOKEH_VERTEX_SHADER, BOKEH_FRAGMENT_SHADER);
        
        // Builds the mask coordinate buffer in the constructor, since onDrawArraysPre reads it on
        // every draw.
        setRotation(Rotation.NORMAL, false, false);
        
        mBokehSize = bokehSize;
    }
    
    @Override
    public void onInit() {
        Log.d(TAG, "onInit start");
        super.onInit();

        mBokehSizeLocation = GLES20.glGetUniformLocation(getProgram(), "bokehSize");
        mWindowSizeLocation = GLES20.glGetUniformLocation(getProgram(), "windowSize");
        mIterationsLocation = GLES20.glGetUniformLocation(getProgram(), "iterations");
        mImageStepLocation = GLES20.glGetUniformLocation(getProgram(), "imageStep");
        mMaskStepLocation = GLES20.glGetUniformLocation(getProgram(), "maskStep");
        mHighlightMultiplyLocation = GLES20.glGetUniformLocation(getProgram(), "highlightMultiply");
        mHighlightThresholdLocation = GLES20.glGetUniformLocation(getProgram(), "highlightThreshold");
        mScaleLocation = GLES20.glGetUniformLocation(getProgram(), "scale");
        mFilterTextureMaskLocation = GLES20.glGetUniformLocation(getProgram(), "inputImageTextureMask");
        mFilterTextureMaskCoordinateAttribute = GLES20.glGetAttribLocation(getProgram(), "maskTextureCoordinate");
		GLES20.glEnableVertexAttribArray(mFilterTextureMaskCoordinateAttribute);	
    }

    @Override
    public void onInitialized() {
        Log.d(TAG, "onInitialized start");
        super.onInitialized();

        // Setters called before onInit used uniform locations that were still 0, so every value is
        // sent again here. setWindowSize must run before setIterations, and setIterations must run
        // before the two step setters, which divide by the iteration count.
        setScale(mScale);
        setBokehSize(mBokehSize);
        setWindowSize(mWindowSize);
        setIterations();
        setImageStep();
        setMaskStep();
        setHighlightConditions();
    }


    public void setOverrideDimension(int width, int height) {
    	Log.d(TAG, "setOverrideDimension: " + mOverrideWidth + "," + mOverrideHeight);
    	mOverrideWidth = width;
    	mOverrideHeight = height;
    }

    public void setMask(final Bitmap bitmap) {
    	// A recycled bitmap is ignored; a null bitmap is passed on to the loader.
    	if(bitmap != null && bitmap.isRecycled())
			return;
        runOnDraw(new Runnable() {
        	@Override
        	public void run(){
        		// Only the first queued mask is uploaded. Later ones are dropped until onDestroy
        		// resets the name to -1.
        		if(mFilterTextureMask != -1)
        			return;
        		GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                // Passing -1 as the existing texture makes the loader create a new texture name.
                mFilterTextureMask = OpenGlUtils.loadTexture(bitmap, -1, false);
        	}
        });
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	int[] textures = new int[1];
    	textures[0] = mFilterTextureMask;
    	GLES20.glDeleteTextures(1, textures, 0);
    	mFilterTextureMask = -1;
    }
    
	@Override
	protected void onDrawArraysPre() {
		super.onDrawArraysPre();
		
        GLES20.glEnableVertexAttribArray(mFilterTextureMaskCoordinateAttribute);
        // Unit 3 matches the value given to the mask sampler uniform just below.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFilterTextureMask);
        GLES20.glUniform1i(mFilterTextureMaskLocation, 3);
        // Mipmaps are rebuilt on each draw so the trilinear minification set next has levels to
        // sample.
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_NICEST);

        // Rewinds the buffer, because glVertexAttribPointer reads from its current position.
        mTexture2CoordinatesBuffer.position(0);
        GLES20.glVertexAttribPointer(mFilterTextureMaskCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, mTexture2CoordinatesBuffer);	
	}
    
    public void setRotation(final Rotation rotation,
            final boolean flipHorizontal, final boolean flipVertical) {
        // Takes the eight mask coordinates for the given rotation and flips. Only the mask
        // coordinate buffer is replaced here.
        float[] textureCords = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);

        // room for 8 floats (4 texture coordinates)
        ByteBuffer tex2Byte = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());
        FloatBuffer tex2Float = tex2Byte.asFloatBuffer();
        tex2Float.put(textureCords);
        tex2Float.flip();
        
        // The byte buffer is kept rather than the float view. Its position stays 0, and
        // onDrawArraysPre rewinds it before use anyway.
        mTexture2CoordinatesBuffer = tex2Byte;
        
    }

    public void setScale(float scale) {
    	mScale = scale;
        setFloat(mScaleLocation, mScale);
        
        Log.d(TAG, "setScale: " + mScale);
    	
    }
    
    public void setWindowSize(int windowSize) {
    	mWindowSize = windowSize;
        setInteger(mWindowSizeLocation, mWindowSize);
        
        Log.d(TAG, "setWindowSize: " + mWindowSize);
    	
    }
    
    public void setIterations() {
    	// The iteration count always equals the window size, so a window of 10 gives 10
    	// iterations.
    	mIterations = mWindowSize;
        setInteger(mIterationsLocation, mIterations);
        Log.d(TAG, "setIterations: " + mIterations);
    }

	public void setImageStep() {
		// Because iterations equal the window size, the step is 1, or NaN when both are 0. Each
		// axis then moves one pixel of the scaled override size: 1080x1920 at scale 0.5 gives
		// 1/540 and 1/960.
		float step = (float)mWindowSize / mIterations;
		mImageStep[0] = step / (mOverrideWidth * mScale);
    	mImageStep[1] = step / (mOverrideHeight * mScale);
        setFloatVec2(mImageStepLocation, mImageStep);
        Log.d(TAG, "setImageStep: " + mImageStep[0] + "," + mImageStep[1]);
    }
    
	public void setMaskStep() {
		// Mask steps are in normalized units, so 10 iterations give 0.1 per step on both axes.
		mMaskStep[0] = 1.0f/mIterations;
    	mMaskStep[1] = 1.0f/mIterations;
        setFloatVec2(mMaskStepLocation, mMaskStep);
        
        Log.d(TAG, "setMaskStep: " + mMaskStep[0] + "," + mMaskStep[1]);
    }
    
	public void setHighlightConditions() {
		Log.d(TAG, "setHighlightConditions start");
		// The square is computed in int before the float division: a window of 10 gives 100/50 =
		// 2.0.
		mHighlightMultiply = mWindowSize * mWindowSize / 50.0f;
		setFloat(mHighlightMultiplyLocation, mHighlightMultiply);
		Log.d(TAG, "mHighlightMultiply: "  + mHighlightMultiply);
		// The threshold is fixed at 0.75 whatever the inputs.
		mHighlightThreshold = 0.75f;
		setFloat(mHighlightThresholdLocation, mHighlightThreshold);
		Log.d(TAG, "mHighlightThreshold: "  + mHighlightThreshold);
	}
    
    public void setBokehSize(final float size) {
        mBokehSize = size;
        setFloat(mBokehSizeLocation, mBokehSize);
        
        Log.d(TAG, "setBokehSize: " + mBokehSize);
    }

}
