/*
 * Draws the face landmark points onto the image as small marks. It uploads up to 106 relative (x,
 * y) pairs in one flat float array and fills every pixel near any point with transparent green.
 * onInit finds the uniform locations, and onInitialized sends the points and the enable flag.
 * onOutputSizeChanged supplies the height-to-width ratio that keeps the marks round on non-square
 * outputs.
 */
package jp.co.cyberagent.android.gpuimage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import android.opengl.GLES20;
import android.util.Log;

/*
* GPUImageFacePointsFilter类 继承于GPUImageFilter
* 采用相对坐标表示控制点位置，相对坐标范围0~1
* 采用步长为1的表示法, 即索引0与索引1分别表示点0的x与y坐标，以此类推
* */
public class GPUImageFacePointsFilter extends GPUImageFilter {

    /**
     * Each y is mapped to y*a + 0.5 - 0.5*a, which stretches it about the vertical centre so that
     * distances are measured in width units. For example, 1080x1920 gives a≈1.778, and y=0.6
     * becomes about 0.678. A pixel within 0.005 of a point becomes (-1,-1); later points are all
     * far from (-1,-1), so the mark holds until main turns it into green with zero alpha.
     */
    public static final String BIG_EYE_SHADER = "" +
            "precision highp float;\n" +
            "\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "\n" +
            "const int MAX_CONTOUR_POINT_COUNT = 106;\n" +
            "uniform float face_points[MAX_CONTOUR_POINT_COUNT*2];\n" +
            "uniform float aspectRatio;\n" +
            "uniform int totalPointCount;\n" +
            "uniform int enable;\n" +
            "\n" +
            "highp vec2 warpPositionToUse(vec2 centerPostion, vec2 currentPosition, float aspectRatio)\n" +
            "{\n" +
            "    vec2 positionToUse = currentPosition;\n" +
            "    vec2 currentPositionToUse = vec2(currentPosition.x, currentPosition.y * aspectRatio + 0.5 - 0.5 * aspectRatio);\n" +
            "    vec2 centerPostionToUse = vec2(centerPostion.x, centerPostion.y * aspectRatio + 0.5 - 0.5 * aspectRatio);\n" +
            "\n" +
            "    float r = distance(currentPositionToUse, centerPostionToUse);\n" +
            "\n" +
            "    if ( (enable == 1) && (r >= 0.0) && (r <= 0.005) ) \n" +
            "    {\n" +
            "        positionToUse = vec2(-1,-1);\n" +
            "    }\n" +
            "\n" +
            "    return positionToUse;\n" +
            "\n" +
            "}\n" +
            "void main()\n" +
            "{\n" +
            "    vec2 positionToUse = textureCoordinate;\n" +
            "\n" +
            "    for(int i = 0; i < totalPointCount; i++)\n" +
            "    {\n" +
            "       positionToUse = warpPositionToUse(vec2(face_points[i*2], face_points[(i*2) + 1]), positionToUse, aspectRatio);\n" +
            "    }\n" +
            "\n" +
            "    if ( all( equal(positionToUse, vec2(-1, -1)) ) ) {" +
            "        gl_FragColor = vec4(0, 1, 0, 0);\n" +
            "    } else {\n" +
            "        gl_FragColor = texture2D(inputImageTexture, positionToUse);   \n" +
            "    }\n" +
            "}\n";

    /**
     * 212 floats is 106 x/y pairs, the same as MAX_CONTOUR_POINT_COUNT*2 in the shader.
     */
    public static float[] default_points = new float[212];

    private float[] mFacePoints;

    private int mFacePointsLocation;
    private int mTotalPointCountLocation;
    private int mEnableLocation;

    private float mAspectRatio;
    private int mAspectRatioLocation;

    private int mTotalPointCount;

    private int mAngle;
    private boolean mIsFrontCamera;

    private boolean mEnabled;

    public GPUImageFacePointsFilter() {
        // A zero-filled array puts all 106 points at (0, 0).
        this(new float[212]);
    }

    public GPUImageFacePointsFilter(float[] points) {
        super(NO_FILTER_VERTEX_SHADER, BIG_EYE_SHADER);
        mFacePoints = points;

        mAngle = 0;
        mIsFrontCamera = true;
        mEnabled = true;
    }

    @Override
    public void onInit() {
        super.onInit();
        mFacePointsLocation = GLES20.glGetUniformLocation(getProgram(), "face_points");
        mAspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
        mTotalPointCountLocation = GLES20.glGetUniformLocation(getProgram(), "totalPointCount");
        mEnableLocation = GLES20.glGetUniformLocation(getProgram(), "enable");

    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setFacePoints(mFacePoints);
        setEnabled(mEnabled);

    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        Log.d("GPUImageBigEye", "onOutputSizeChanged " + width + " " + height);

        // The ratio is height over width; for example, 1080x1920 gives 1.778, which the shader
        // uses to correct vertical distances.
        setAspectRatio(mAspectRatio = (float)height / width);
        super.onOutputSizeChanged(width, height);
    }

    private void setAspectRatio(float ratio) {
        mAspectRatio = ratio;
        setFloat(mAspectRatioLocation, mAspectRatio);
    }

    public void setFacePoints(float[] points) {
        mFacePoints = points;
        // Points are stored with a stride of 2, so the count is half the length; an odd length
        // drops the final x.
        mTotalPointCount = mFacePoints.length / 2;
        setInteger(mTotalPointCountLocation, mTotalPointCount);

        setFloatArray(mFacePointsLocation, points);
    }

    public void setControlParameter(int angle, boolean isFrontCamera) {
        mAngle = angle;
        mIsFrontCamera = isFrontCamera;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        // The shader only marks pixels when this is 1; with 0, every pixel samples the input
        // unchanged.
        setInteger(mEnableLocation, enabled ? 1 : 0);
    }
}
