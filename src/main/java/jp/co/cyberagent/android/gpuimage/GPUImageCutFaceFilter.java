/*
 * Cuts a face-shaped region out of the input image by using a mask bitmap as a second texture and
 * writing the inverse of the mask's alpha into the output alpha. The vertex shader turns the
 * second texture coordinate into pixel units divided by the ellipse diameters, and the fragment
 * shader shifts it so that the mask's centre lands on the face centre. The constructor stores the
 * centre, and onInit looks up the uniform locations. onInitialized then pushes the centre, both
 * radii, the navigation bar height and the mask bitmap, while onOutputSizeChanged supplies the
 * pixel width and height that both shaders divide by.
 */
package jp.co.cyberagent.android.gpuimage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.config.ScreenUtils;

public class GPUImageCutFaceFilter extends GPUImageTwoInputFilter {

    /**
     * Simplified, y2 = (y*filterHeight - navigationSize) / (2*faceVRadius) and x2 = x*filterWidth
     * / (2*faceHRadius), so one mask repeat spans the ellipse's full width and height in pixels,
     * measured from the navigation bar edge.
     */
    public static final String FILTER_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "attribute vec4 inputTextureCoordinate2;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            "uniform highp float faceVRadius;\n" +
            "uniform highp float faceHRadius;\n" +
            "uniform highp float filterWidth;\n" +
            "uniform highp float filterHeight;\n" +
            "uniform highp float navigationSize;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position =  position ;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
            "    float realVerticalSize = filterHeight - navigationSize;\n" +
            "    textureCoordinate2.y = textureCoordinate2.y -navigationSize/filterHeight;\n" +
            "    textureCoordinate2.y = textureCoordinate2.y *filterHeight/realVerticalSize;\n" +
            "    textureCoordinate2.y = textureCoordinate2.y *realVerticalSize/2.0/faceVRadius;\n" +
            "    textureCoordinate2.x = textureCoordinate2.x *filterWidth/2.0/faceHRadius;\n" +
            "}";

    /**
     * maskDiffX = (cx*W - hR)/(2*hR); for example W=1080, hR=270, cx=0.5 gives 0.5, and at x=0.5
     * the mask coordinate is 2*0.5-0.5 = 0.5, the mask centre. The y side works the same way and
     * reduces to (y*H - cy*H + vR)/(2*vR), which is 0.5 at y=cy. RGB comes from the image and
     * alpha is 1 minus the mask alpha.
     */
    public static final String FILTER_FRAGMENT_SHADER_NEW =
            "precision highp float;\n" +
                    "varying highp vec2 textureCoordinate;\n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    "varying highp vec2 textureCoordinate2;\n" +
                    "uniform sampler2D inputImageTexture2;\n" +
                    "uniform highp vec2 faceCenterPosition;\n" +
                    "uniform highp float faceVRadius;\n" +
                    "uniform highp float faceHRadius;\n" +
                    "uniform highp float filterWidth;\n" +
                    "uniform highp float filterHeight;\n" +
                    "uniform highp float navigationSize;\n" +
                    " \n" +
                    "void main()\n" +
                    "{\n" +
                    "    float realVerticalSize = filterHeight - navigationSize;\n" +
                    "    float maskDiffX = 0.0 ;\n" +
                    "    maskDiffX = faceCenterPosition.x * filterWidth - faceHRadius ;\n" +
                    "    maskDiffX = maskDiffX/2.0/faceHRadius ;\n" +
                    "    float maskDiffY = 0.0 ;\n" +
                    "    maskDiffY = faceCenterPosition.y * filterHeight - faceVRadius - navigationSize;\n" +
                    "    maskDiffY = maskDiffY/2.0/faceVRadius ;\n" +
                    "    vec2 shift = vec2(-maskDiffX,-maskDiffY);\n" +
                    "    highp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "    highp vec4 mask = texture2D(inputImageTexture2, textureCoordinate2+shift);\n" +
                    "            highp vec4 color_f = vec4(0.0,0.0,0.0,0.0);\n" +
                    "            color_f[0] = color[0];\n" +
                    "            color_f[1] = color[1];\n" +
                    "            color_f[2] = color[2];\n" +
                    "            color_f[3] = 1.0 - mask[3];\n" +
                    "            gl_FragColor = color_f;\n" +
                    "}";


    /**
     * 对外接口
     *
     * @param center center.x [0, 1], center.y [0, 1]
     */
    public GPUImageCutFaceFilter(PointF center) {
        super(FILTER_VERTEX_SHADER, FILTER_FRAGMENT_SHADER_NEW);
        mFaceCenter = center;
    }

    /**
     * Starts with the face centre at the origin corner (0, 0).
     */
    public GPUImageCutFaceFilter() {
        this(new PointF(0.0f, 0.0f));
    }

    /**
     * Relative centre in [0, 1] on both axes; the fragment shader multiplies it by the filter's
     * pixel width and height.
     */
    private PointF mFaceCenter;

    // Radius of Ellipse
    private float mFaceVRadius;
    /**
     * Both radii are in pixels and start at 0; the shaders divide by them, so they are set through
     * setFaceVRadius and setFaceHRadius.
     */
    private float mFaceHRadius;

    // mask image file path
    private String mMaskFilePath;

    private float mWidth;
    private float mHeight;
    private float mNaviGationBarSize;

    private int mFaceCenterLocation;
    private int mFaceVRadiusLocation;
    private int mFaceHRadiusLocation;
    private int mWidthLocation;
    private int mHeightLocation;
    private int mNaviGationBarSizeLocation;

    /**
     * Both overrides stay -1 in this class, so onOutputSizeChanged always takes its first branch.
     */
    private int mOverrideWidth = -1;

    private int mOverrideHeight = -1;


    // Passes the navigation bar height to the shader
    private void setNavigationBarSize(){
        // The height is read from the application context and is subtracted in both shaders, so
        // the mask's vertical origin sits above that band.
        mNaviGationBarSize = ScreenUtils.getNavigationBarHeight(TheApplication.getApplication().getBaseContext());
        setFloat(mNaviGationBarSizeLocation,mNaviGationBarSize);
    }

    public void setFaceVRadius(float radius) {
        mFaceVRadius = radius;
        setFloat(mFaceVRadiusLocation, mFaceVRadius);
    }

    public void setFaceHRadius(float radius) {
        mFaceHRadius = radius;
        setFloat(mFaceHRadiusLocation, mFaceHRadius);
    }

    public float getFaceVRadius() {
        return mFaceVRadius;
    }

    public float getFaceHRadius() {
        return mFaceHRadius;
    }

    public void setWidth(float w) {
        mWidth = w;
        setFloat(mWidthLocation,mWidth);
    }

    public void setHeight(float h) {
        mHeight = h;
        setFloat(mHeightLocation,mHeight);
    }


    /**
     * If the path is null or empty, or decoding returns null, nothing changes and the second
     * texture keeps whatever bitmap it had. The path must be set before onInitialized runs for the
     * mask to load there; otherwise this must be called again.
     */
    public void prepareMask() {
        if (!TextUtils.isEmpty(mMaskFilePath)) {
            Bitmap maskBmp = BitmapFactory.decodeFile(mMaskFilePath);
            if (null != maskBmp) {
                super.setBitmap(maskBmp);
            }
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        mFaceCenterLocation = GLES20.glGetUniformLocation(getProgram(), "faceCenterPosition");
        mFaceVRadiusLocation = GLES20.glGetUniformLocation(getProgram(), "faceVRadius");
        mFaceHRadiusLocation = GLES20.glGetUniformLocation(getProgram(), "faceHRadius");
        mWidthLocation = GLES20.glGetUniformLocation(getProgram(),"filterWidth");
        mHeightLocation = GLES20.glGetUniformLocation(getProgram(),"filterHeight");
        mNaviGationBarSizeLocation = GLES20.glGetUniformLocation(getProgram(),"navigationSize");

    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Re-sends values that may have been set before the uniform locations were known.
        setFaceCenter(mFaceCenter);
        setFaceVRadius(mFaceVRadius);
        setFaceHRadius(mFaceHRadius);
        setNavigationBarSize();
        prepareMask();
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        // Forwards the output size as float uniforms, so that the texture coordinates can be
        // turned into pixels.
        if (this.mOverrideWidth == -1 && this.mOverrideHeight == -1) {
            super.onOutputSizeChanged(width, height);
            setWidth((float) width);
            setHeight((float) height);
        } else {
            super.onOutputSizeChanged(width, height);
        }
    }

    public PointF getRegion() {
        return mFaceCenter;
    }

    public void setFaceCenter(PointF point) {
        mFaceCenter = point;
        setPoint(mFaceCenterLocation, mFaceCenter);
    }

    public void setMaskFilePath(String maskFilePath) {
        this.mMaskFilePath = maskFilePath;
    }
}
