/*
 * Blends two input images through a shader read from an app asset when the class loads, sending a
 * radius, center, aspect ratio, angle and a circle-or-linear mode as uniforms. Uniform locations
 * are looked up in onInit. Radius, center, mode and angle are pushed again in onInitialized,
 * because setter calls made before onInit used location fields that were still at their default of
 * 0. The two set*FilterParameter methods turn pixel inputs into normalized values using the
 * override dimensions, so setOverrideDimension has to come first for anything beyond the mode to
 * change.
 */
package jp.co.cyberagent.android.gpuimage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.util.Log;

import com.bravonex.app.common.util.FileUtils;
import com.bravonex.baselib.common.TheApplication;

public class GPUImageBokehBlendingFilter extends GPUImageTwoInputFilter {

    static String BOKEH_BLENDING_FRAGMENT_SHADER = FileUtils.readAssetFile(TheApplication.getAppContext(), "shader/bokeh_blending_fragment.glsl");

    /**
     * Pixel size that replaces the output size, both for the aspect ratio and for normalizing
     * pixel parameters; -1 means unset.
     */
    public int mOverrideWidth = -1;
    public int mOverrideHeight = -1;

    private int mRadiusLocation;
    private int mCenterLocation;
    private int mAspectRatioLocation;
    private int mAngleLocation;
    private int mFilterTypeLocation;

    private float mRadius;
    private PointF mCenter;
    private float mAspectRatio;
    private float mAngle;

    private int mFilterType;
    /**
     * These values are sent as the filterType uniform; setFilterType logs any value other than 1
     * as linear.
     */
    private static final int TYPE_CIRCLE = 1;
    private static final int TYPE_LINEAR = 2;
    
    
    private static final String TAG = "BokehBlendingFilter";

    public GPUImageBokehBlendingFilter() {
        this(0.3f, new PointF(0.5f, 0.5f));
    }


    public GPUImageBokehBlendingFilter(float radius, PointF center) {
        super(BOKEH_BLENDING_FRAGMENT_SHADER);
        mRadius = radius;
        mCenter = center;
        mAngle = 0;
        mFilterType = TYPE_CIRCLE;
    }
    
    @Override
    public void onInit() {
        super.onInit();

        mRadiusLocation = GLES20.glGetUniformLocation(getProgram(), "radius");
        mCenterLocation = GLES20.glGetUniformLocation(getProgram(), "centerPosition");
        mAspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
        mAngleLocation = GLES20.glGetUniformLocation(getProgram(), "angle");
        mFilterTypeLocation = GLES20.glGetUniformLocation(getProgram(), "filterType");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();

        setRadius(mRadius);
        setCenter(mCenter);
        setFilterType(mFilterType);
        setAngle(mAngle);
    }
    
    @Override
    public void onOutputSizeChanged(final int width, final int height) {
    	Log.d(TAG, "onOutputSizeChanged start");
        // An override counts when either dimension is positive. With an override of 1080x1920 this
        // stores 1920/1080 ≈ 1.78; otherwise it stores the incoming width divided by height.
        if (mOverrideWidth > 0 || mOverrideHeight > 0) {
        	setAspectRatio(mAspectRatio = (float) mOverrideHeight / mOverrideWidth);
        	super.onOutputSizeChanged(width, height);
        }
        else {
        	setAspectRatio(mAspectRatio = (float) width / height);
        	super.onOutputSizeChanged(height, width);
        }
    }

    public void setOverrideDimension(int width, int height) {
    	Log.d(TAG, "setOverrideDimension: " + mOverrideWidth + "," + mOverrideHeight);
    	mOverrideWidth = width;
    	mOverrideHeight = height;
    	// Height over width of the override size, as onOutputSizeChanged stores while an override
    	// is set.
    	setAspectRatio(mAspectRatio = (float) mOverrideHeight / mOverrideWidth);
    }

    public void setRadius(final float radius) {
        mRadius = radius;
        setFloat(mRadiusLocation, mRadius);
        
        Log.d(TAG, "setRadius: " + mRadius);
    }

    public void setCenter(final PointF centerPoint) {
        mCenter = centerPoint;
        setPoint(mCenterLocation, mCenter);
        
        Log.d(TAG, "setCenter: " + mCenter.x + "," + mCenter.y);
    }
    
    private void setAspectRatio(final float ratio) {
        mAspectRatio = ratio;
        setFloat(mAspectRatioLocation, mAspectRatio);
        
        Log.d(TAG, "setAspectRatio: " + Float.toString(ratio));
    }
    
    public void setAngle(final float angle) {
        mAngle = angle;
        setFloat(mAngleLocation, mAngle);
        
        Log.d(TAG, "setAngle: " + Float.toString(angle));
    }
    
    public void setFilterType(final int type) {
        mFilterType = type;
        setInteger(mFilterTypeLocation, mFilterType);
        
        Log.d(TAG, "setFilterType: " + (type == TYPE_CIRCLE?"TYPE_CIRCLE":"TYPE_LINEAR"));
    }

    public void setCircleFilterParameter(float radius, float centerX, float centerY) {
    	Log.d(TAG, "setCircleFilterParameter start");
    	setFilterType(TYPE_CIRCLE);
    	// Without a full override only the mode changes, and radius and center keep their previous
    	// values.
    	if(mOverrideWidth == -1 || mOverrideHeight == -1)
    		return;
    	// The radius is scaled by the shorter side and y is flipped to count from the bottom. On
    	// 1080x1920, a radius of 270 at (540, 480) becomes 0.25 at (0.5, 0.75).
    	setRadius(radius / (float)(Math.min(mOverrideWidth, mOverrideHeight)));
    	setCenter(new PointF(centerX/(float)mOverrideWidth, 1.0f - centerY/(float)mOverrideHeight));
    }
    
    public void setLinearFilterParameter(float radius, float centerX, float centerY, float angle) {
    	Log.d(TAG, "setLinearFilterParameter start");
    	setFilterType(TYPE_LINEAR);
    	if(mOverrideWidth == -1 || mOverrideHeight == -1)
    		return;
    	// The linear radius is scaled by the width alone.
    	setRadius(radius / (float)(mOverrideWidth));
    	// Degrees become radians with pi taken as 3.14, after a shift of 90 degrees: 90 gives 0
    	// and 180 gives 1.57.
    	setAngle(3.14f * (angle - 90)/180.0f);
    	setCenter(new PointF(centerX/(float)mOverrideWidth, 1.0f - centerY/(float)mOverrideHeight));
    }
}
