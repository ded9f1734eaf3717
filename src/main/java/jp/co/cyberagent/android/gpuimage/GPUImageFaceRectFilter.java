/*
 * Marks the four corners of a face rectangle on the image. It takes four relative (x, y) points in
 * a flat array of eight floats. Any pixel within 0.01 of a corner, in aspect-corrected distance,
 * takes the colour of the texture's (0, 0) texel. onInit finds the uniform locations,
 * onInitialized uploads the points, and onOutputSizeChanged supplies the height-to-width ratio
 * used for that correction.
 */
package jp.co.cyberagent.android.gpuimage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import android.opengl.GLES20;
import android.util.Log;

public class GPUImageFaceRectFilter extends GPUImageFilter {

    /**
     * The loop always runs over exactly four points, whatever array was uploaded. Once a pixel is
     * moved to (0,0), later corners only change it again if they lie within 0.01 of the origin, so
     * the first matching corner decides the sample.
     */
    public static final String BIG_EYE_SHADER = "" +
            "precision highp float;\n" +
            "\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "\n" +
            "const int MAX_CONTOUR_POINT_COUNT = 4;\n" +
            "uniform float face_points[MAX_CONTOUR_POINT_COUNT*2];\n" +
            "uniform float aspectRatio;\n" +
            "\n" +
            "highp vec2 warpPositionToUse(vec2 centerPostion, vec2 currentPosition, float aspectRatio)\n" +
            "{\n" +
            "    vec2 positionToUse = currentPosition;\n" +
            "    vec2 currentPositionToUse = vec2(currentPosition.x, currentPosition.y * aspectRatio + 0.5 - 0.5 * aspectRatio);\n" +
            "    vec2 centerPostionToUse = vec2(centerPostion.x, centerPostion.y * aspectRatio + 0.5 - 0.5 * aspectRatio);\n" +
            "\n" +
            "    float r = distance(currentPositionToUse, centerPostionToUse);\n" +
            "\n" +
            "    if ( (r >= 0.0) && (r <= 0.01) ) \n" +
            "    {\n" +
            "        positionToUse = vec2(0,0);\n" +
            "    }\n" +
            "\n" +
            "    return positionToUse;\n" +
            "\n" +
            "}\n" +
            "void main()\n" +
            "{\n" +
            "    vec2 positionToUse = textureCoordinate;\n" +
            "\n" +
            "    for(int i = 0; i < MAX_CONTOUR_POINT_COUNT; i++)\n" +
            "    {\n" +
            "       positionToUse = warpPositionToUse(vec2(face_points[i*2], face_points[(i*2) + 1]), positionToUse, aspectRatio);\n" +
            "    }\n" +
            "\n" +
            "    gl_FragColor = texture2D(inputImageTexture, positionToUse);   \n" +
            "}\n";

    /**
     * Eight floats hold the four corners as x/y pairs.
     */
    public static float[] default_points = new float[8];

    private float[] mFacePoints;

    private int mFacePointsLocation;

    private float mAspectRatio;
    private int mAspectRatioLocation;

    private int mAngle;
    private boolean mIsFrontCamera;

    public GPUImageFaceRectFilter() {
        // All four corners start at (0, 0), so only pixels near the origin are affected until real
        // points are set.
        this(new float[8]);
    }

    public GPUImageFaceRectFilter(float[] points) {
        super(NO_FILTER_VERTEX_SHADER, BIG_EYE_SHADER);
        mFacePoints = points;

        mAngle = 0;
        mIsFrontCamera = true;
    }

    @Override
    public void onInit() {
        super.onInit();
        mFacePointsLocation = GLES20.glGetUniformLocation(getProgram(), "face_points");
        mAspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setFacePoints(mFacePoints);
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        Log.d("GPUImageBigEye", "onOutputSizeChanged " + width + " " + height);

        // The shader rescales y by this height-over-width ratio about 0.5; for example, 720x1280
        // gives about 1.778.
        setAspectRatio(mAspectRatio = (float)height / width);
        super.onOutputSizeChanged(width, height);
    }

    private void setAspectRatio(float ratio) {
        mAspectRatio = ratio;
        setFloat(mAspectRatioLocation, mAspectRatio);
    }

    public void setFacePoints(float[] points) {
        mFacePoints = points;
        // Only the first eight floats are read by the shader, which has MAX_CONTOUR_POINT_COUNT =
        // 4.
        setFloatArray(mFacePointsLocation, points);
    }

    public void setControlParameter(int angle, boolean isFrontCamera) {
        mAngle = angle;
        mIsFrontCamera = isFrontCamera;
    }
}
