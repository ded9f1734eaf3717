/*
 * Magnifies the area around each eye for up to four faces: a fragment shader pulls texture lookups
 * toward each eye centre inside a radius, which enlarges the eye. Radii, centres and scale are
 * held in Java arrays and pushed to shader uniforms. onInit looks up the uniform locations,
 * onInitialized uploads the stored values, and onOutputSizeChanged supplies the aspect ratio.
 * After changing centres or radii, call updateEyePoints so each face's bounding box, which limits
 * where the shader warps, follows the eyes.
 */
package jp.co.cyberagent.android.gpuimage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import android.graphics.PointF;
import android.opengl.GLES20;

public class GPUImageBigEyeFilter extends GPUImageFilter {
    /**
     * Sizes both the location arrays and the shader's uniform arrays, because it is joined into
     * the shader source text; the two can never disagree.
     */
    private static final int MAX_DETECTED_FACE_COUNT = 4;
    private float[] mRadius;
    private int[] mRadiusLocation = new int[MAX_DETECTED_FACE_COUNT];

    private float[] mRadiusRight;
    private int[] mRadiusLocationRight = new int[MAX_DETECTED_FACE_COUNT];

    private PointF[] mLeftEyeCenter;
    private int[] mLeftEyeCenterLocation = new int[MAX_DETECTED_FACE_COUNT];

    private PointF[] mRightEyeCenter;
    private int[] mRightEyeCenterLocation = new int[MAX_DETECTED_FACE_COUNT];

    private int mScaleRatioLocation;
    private int mAspectRatioLocation;
    private int mFaceCountLocation;
    private int mEyePointsLocation;

    private float mScaleRatio;
    private float mAspectRatio;
    private int mFaceCount;
    private int mAngle;
    private boolean mIsFrontCamera;

    /**
     * Four floats per face (minX, maxX, minY, maxY in texture coordinates). The initial 0 to 1
     * ranges cover the whole texture, so every pixel is tested against the eye circles until
     * updateEyePoints narrows the boxes.
     */
    private float[] mEyePoints;

    /**
     * Padding added around the two eye centres when building each face's box; x gets more because
     * both eyes lie along x.
     */
    private static final float toleranceX = 0.1f;
    private static final float toleranceY = 0.02f;

    // mOverrideWidth and mOverrideHeight - user-provided dimensions used for the
    // aspect ratio instead of the output size; -1 means no override is set.
    public int mOverrideWidth = -1;
    public int mOverrideHeight = -1;

    /**
     * All radii and the scale start at zero, and the shader warps only when scaleRatio > 0, so
     * this filter passes the image through unchanged until values are set.
     */
    public GPUImageBigEyeFilter() {
        this(new float[]{0f, 0f, 0f, 0f}, 0.0f,
                new PointF[]{new PointF(0f, 0f), new PointF(0f, 0f), new PointF(0f, 0f), new PointF(0f, 0f)},
                new PointF[]{new PointF(0f, 0f), new PointF(0f, 0f), new PointF(0f, 0f), new PointF(0f, 0f)});
    }

    public GPUImageBigEyeFilter(int overrideWidth, int overrideHeight, float[] radius, float scaleRatio, PointF[] leftEyeCenter, PointF[] rightEyeCenter) {
        this(radius, scaleRatio, leftEyeCenter, rightEyeCenter);
        this.mOverrideWidth = overrideWidth;
        this.mOverrideHeight = overrideHeight;
    }

    /**
     * radius, leftEyeCenter and rightEyeCenter need at least MAX_DETECTED_FACE_COUNT entries,
     * because onInitialized reads indices 0 to 3 of each.
     */
    public GPUImageBigEyeFilter(float[] radius, float scaleRatio, PointF[] leftEyeCenter, PointF[] rightEyeCenter) {
        super(NO_FILTER_VERTEX_SHADER, BIG_EYE_SHADER);
        this.mEyePoints = new float[]{0f, 1f, 0f, 1f, 0f, 1f, 0f, 1f, 0f, 1f, 0f, 1f, 0f, 1f, 0f, 1f};
        this.mRadius = radius;
        // Cloned so the right-eye radii are a separate array; setting one side later does not
        // change the other.
        this.mRadiusRight = radius == null ? null : radius.clone();
        this.mScaleRatio = scaleRatio;
        this.mLeftEyeCenter = leftEyeCenter;
        this.mRightEyeCenter = rightEyeCenter;

        mAngle = 0;
        mIsFrontCamera = true;
    }

    @Override
    public void onInit() {
        super.onInit();
        mScaleRatioLocation = GLES20.glGetUniformLocation(getProgram(), "scaleRatio");
        mAspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
        mFaceCountLocation = GLES20.glGetUniformLocation(getProgram(), "faceCount");

        // Each array element has its own location, queried by indexed name such as "radius[2]".
        for (int i = 0; i < MAX_DETECTED_FACE_COUNT; i++) {
            mRadiusLocation[i] = GLES20.glGetUniformLocation(getProgram(), "radius" + "[" + i + "]");
            mRadiusLocationRight[i] = GLES20.glGetUniformLocation(getProgram(), "radiusRight" + "[" + i + "]");
            mLeftEyeCenterLocation[i] = GLES20.glGetUniformLocation(getProgram(), "leftEyeCenterPosition" + "[" + i + "]");
            mRightEyeCenterLocation[i] = GLES20.glGetUniformLocation(getProgram(), "rightEyeCenterPosition" + "[" + i + "]");
        }
        mEyePointsLocation = GLES20.glGetUniformLocation(getProgram(), "eyePoints");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setScale(mScaleRatio);

        // Uploads the values given to the constructor, now that the uniform locations exist.
        for (int i = 0; i < MAX_DETECTED_FACE_COUNT; i++) {
            setRadius(i, mRadius[i]);
            setRadiusRight(i, mRadiusRight[i]);
            setLeftCenter(i, mLeftEyeCenter[i]);
            setRightCenter(i, mRightEyeCenter[i]);
        }
        setEyePoints();
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        // Override dimensions take priority; otherwise the output size is used
        if (mOverrideWidth == -1 && mOverrideHeight == -1) {
            // Height over width, e.g. 1280 / 720 ≈ 1.778. The shader multiplies y distances by
            // this so the eye region stays circular on screen rather than in texture space.
            mAspectRatio = (float) height / (float) width;
            setAspectRatio(mAspectRatio);
            super.onOutputSizeChanged(width, height);
        } else {
            // Used whenever either override field is not -1.
            mAspectRatio = (float) mOverrideHeight / (float) mOverrideWidth;
            setAspectRatio(mAspectRatio);
            super.onOutputSizeChanged(width, height);
        }
    }

    private void setAspectRatio(float aspectRatio) {
        mAspectRatio = aspectRatio;
        setFloat(mAspectRatioLocation, mAspectRatio);
    }

    // see above member class documentation for explanation
    public void setOverrideDimension(int width, int height) {
        this.mOverrideWidth = width;
        this.mOverrideHeight = height;
    }

    /**
     * The shader loops only over the first count faces, so 0 turns off every warp.
     */
    public void setFaceCount(int count) {
        mFaceCount = count;
        setInteger(mFaceCountLocation, count);
    }

    /**
     * Also copies the value to the right eye so both eyes match. To give them different sizes,
     * call setRadiusRight afterwards or use the three-argument overload.
     */
    public void setRadius(int index, float radius) {
        mRadius[index] = radius;
        setFloat(mRadiusLocation[index], radius);
        setRadiusRight(index, radius);
    }


    public void setRadiusRight(int index, float radius) {
        mRadiusRight[index] = radius;
        setFloat(mRadiusLocationRight[index], radius);
    }

    public void setRadius(int index, float radius, float radiusRight) {
        mRadius[index] = radius;
        setFloat(mRadiusLocation[index], radius);
        mRadiusRight[index] = radiusRight;
        setFloat(mRadiusLocationRight[index], radiusRight);
    }

    /**
     * Zero or negative values make the shader skip warping entirely. At 0.3 the eye centre samples
     * at 0.7 of its distance, which enlarges it by about 1.43×.
     */
    public void setScale(float scale) {
        mScaleRatio = scale;
        setFloat(mScaleRatioLocation, mScaleRatio);
    }

    public void setLeftCenter(int index, PointF center) {
        mLeftEyeCenter[index] = center;
        setPoint(mLeftEyeCenterLocation[index], mLeftEyeCenter[index]);
    }

    public void setRightCenter(int index, PointF center) {
        mRightEyeCenter[index] = center;
        setPoint(mRightEyeCenterLocation[index], mRightEyeCenter[index]);
    }

    public void setControlParameter(int angle, boolean isFrontCamera) {
        mAngle = angle;
        mIsFrontCamera = isFrontCamera;
    }

    /**
     * Example: left centre (0.4, 0.5), right (0.6, 0.5), radii 0.05 and 0.06, aspect 1.778. Then
     * radiusX = 0.06, and x spans 0.4−0.1−0.06 = 0.24 to 0.6+0.1+0.06 = 0.76. Also radiusY = 0.06,
     * so y spans 0.5−0.02−0.06 = 0.42 to 0.58. Call this after onOutputSizeChanged so mAspectRatio
     * is set.
     */
    public void updateEyePoints() {
        for (int i = 0; i < MAX_DETECTED_FACE_COUNT; i++) {
            float radiusX = Math.max(mRadius[i], mRadiusRight[i]);
            // In texture units a circle's y reach is radiusX / aspect. Taking the larger of that
            // and radiusX keeps the box from clipping the circle at either orientation. A zero
            // aspect ratio, before any output size is known, falls back to radiusX.
            float radiusY = mAspectRatio > 0f ? Math.max(radiusX, radiusX / mAspectRatio) : radiusX;
            mEyePoints[i * 4 + 0] = Math.min(mLeftEyeCenter[i].x, mRightEyeCenter[i].x) - toleranceX - radiusX;
            mEyePoints[i * 4 + 1] = Math.max(mLeftEyeCenter[i].x, mRightEyeCenter[i].x) + toleranceX + radiusX;
            mEyePoints[i * 4 + 2] = Math.min(mLeftEyeCenter[i].y, mRightEyeCenter[i].y) - toleranceY - radiusY;
            mEyePoints[i * 4 + 3] = Math.max(mLeftEyeCenter[i].y, mRightEyeCenter[i].y) + toleranceY + radiusY;
        }
        setEyePoints();
    }

    /**
     * Sends the whole 16-float array; call after editing mEyePoints.
     */
    public void setEyePoints() {
        setFloatArray(mEyePointsLocation, mEyePoints);
    }

    /**
     * For each face whose box contains the pixel, the lookup is warped toward the left eye and
     * then that result toward the right eye. Inside a radius, alpha = 1 − scaleRatio·(r/radius −
     * 1)² runs from 1 − scaleRatio at the centre to 1 at the edge, so the warp fades smoothly into
     * the unwarped surroundings. Pixels outside the box are never warped, even if inside a circle,
     * so the box must enclose both circles.
     */
    public static final String BIG_EYE_SHADER = "" +
            "precision highp float;\n" +
            "\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "\n" +
            "const int MAX_DETECTED_FACE = " + MAX_DETECTED_FACE_COUNT + ";\n" +
            "\n" +
            "uniform highp float scaleRatio;\n" +
            "uniform highp float radius[MAX_DETECTED_FACE];\n" +
            "uniform highp float radiusRight[MAX_DETECTED_FACE];\n" +
            "uniform highp vec2 leftEyeCenterPosition[MAX_DETECTED_FACE];\n" +
            "uniform highp vec2 rightEyeCenterPosition[MAX_DETECTED_FACE];\n" +
            "uniform float aspectRatio;\n" +
            "uniform int faceCount;\n" +
            "uniform float eyePoints[4 * MAX_DETECTED_FACE];\n" +
            "\n" +
            "highp vec2 warpPositionToUse(vec2 centerPostion, vec2 currentPosition, float radius, float scaleRatio, float aspectRatio)\n" +
            "{\n" +
            "    vec2 positionToUse = currentPosition;\n" +
            "\n" +
            "    vec2 currentPositionToUse = vec2(currentPosition.x, currentPosition.y * aspectRatio + 0.5 - 0.5 * aspectRatio);\n" +
            "    vec2 centerPostionToUse = vec2(centerPostion.x, centerPostion.y * aspectRatio + 0.5 - 0.5 * aspectRatio);\n" +
            "\n" +
            "    float r = distance(currentPositionToUse, centerPostionToUse);\n" +
            "\n" +
            "    if(r < radius)\n" +
            "    {\n" +
            "        float alpha = 1.0 - scaleRatio * pow(r / radius - 1.0, 2.0);\n" +
            "        positionToUse = centerPostion + alpha * (currentPosition - centerPostion);\n" +
            "        //positionToUse = vec2(0,0);\n" +
            "    }\n" +
            "\n" +
            "    //if(r < radius && r > radius * 0.9)\n" +
            "    //{\n" +
            "    //    positionToUse = vec2(0,0);\n" +
            "    //}\n" +
            "\n" +
            "    return positionToUse;\n" +
            "\n" +
            "}\n" +
            "void main()\n" +
            "{\n" +
            "    vec2 positionToUse = textureCoordinate;\n" +
            "\n" +
            "    if (scaleRatio > 0.0)\n" +
            "    {\n" +
            "       for (int i = 0; i < faceCount; i++) {\n" +
            "           if (positionToUse.x > eyePoints[i * 4 + 0] && positionToUse.x < eyePoints[i * 4 + 1]\n" +
            "               && positionToUse.y > eyePoints[i * 4 + 2] && positionToUse.y < eyePoints[i * 4 + 3]) {\n" +
            "              positionToUse = warpPositionToUse(leftEyeCenterPosition[i], positionToUse, radius[i], scaleRatio, aspectRatio);\n" +
            "              positionToUse = warpPositionToUse(rightEyeCenterPosition[i], positionToUse, radiusRight[i], scaleRatio, aspectRatio);\n" +
            "           }\n" +
            "       }\n" +
            "    }\n" +
            "\n" +
            "    gl_FragColor = texture2D(inputImageTexture, positionToUse);   \n" +
            "}\n";
}
