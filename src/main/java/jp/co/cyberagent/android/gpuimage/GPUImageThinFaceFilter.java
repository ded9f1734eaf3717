/*
 * Warps the input image by sampling each output pixel from a shifted texture coordinate, computed
 * per face from pairs of left and right contour points. Radii, contour points, deltas and head
 * boxes are kept in flat arrays laid out as four face slots of four points each; the fragment
 * shader reads the same layout. The setters upload to uniform locations looked up in onInit, and
 * onInitialized pushes the values given to the constructor. Deltas reach the shader only through
 * setDeltaArray, which scales them by a radius-derived factor, so the public setRadius re-runs
 * that scaling.
 */
package jp.co.cyberagent.android.gpuimage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import android.graphics.RectF;
import android.opengl.GLES20;

public class GPUImageThinFaceFilter extends GPUImageFilter {

    /**
     * For each face j below faceCount and each point i below arraySize, a pixel inside head box j
     * with a positive delta is warped twice, centred first on the left point and then on the
     * right. Each pass takes the already-warped coordinate. Inside the radius the coordinate moves
     * by alpha*delta away from the opposite point, where alpha = (R²-r²)/((R²-r²)+(r-delta)²),
     * squared. For example, R=0.1, r=0.05 and delta=0.01 give 0.0075/0.0091≈0.824, squared ≈0.679,
     * a shift of about 0.0068. Alpha falls to 0 at the radius edge. The x terms are divided by
     * aspectRatio, which makes the radius test a circle in pixels.
     */
    public static final String THIN_FACE_SHADER = "precision highp float;\n" +
            "\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "\n" +
            "const int MAX_CONTOUR_POINT_COUNT = 4;\n" +
            "const int MAX_DETECTED_FACE_COUNT = 4;\n" +
            "uniform highp float radius[MAX_DETECTED_FACE_COUNT];\n" +
            "uniform highp float aspectRatio;\n" +
            "uniform float leftContourPoints[MAX_CONTOUR_POINT_COUNT * 2 * MAX_DETECTED_FACE_COUNT];\n" +
            "uniform float rightContourPoints[MAX_CONTOUR_POINT_COUNT * 2 * MAX_DETECTED_FACE_COUNT];\n" +
            "uniform float deltaArray[MAX_CONTOUR_POINT_COUNT * MAX_DETECTED_FACE_COUNT];\n" +
            "uniform int faceCount;\n" +
            "uniform int arraySize;\n" +
            "uniform float headPoints[4 * MAX_DETECTED_FACE_COUNT];\n" +
            "\n" +
            "highp vec2 warpPositionToUse(vec2 currentPoint, vec2 contourPointA,  vec2 contourPointB, float radius, float delta, float aspectRatio)\n" +
            "{\n" +
            "    vec2 positionToUse = currentPoint;\n" +
            "\n" +
            "    vec2 currentPointToUse = vec2(currentPoint.x / aspectRatio + 0.5 - 0.5 / aspectRatio, currentPoint.y);\n" +
            "    vec2 contourPointAToUse = vec2(contourPointA.x / aspectRatio + 0.5 - 0.5 / aspectRatio, contourPointA.y );\n" +
            "\n" +
            "    float r = distance(currentPointToUse, contourPointAToUse);\n" +
            "\n" +
            "    if(r < radius)\n" +
            "    {\n" +
            "        vec2 dir = normalize(contourPointB - contourPointA);\n" +
            "        float dist = radius * radius - r * r;\n" +
            "        float alpha = dist / (dist + (r-delta) * (r-delta));\n" +
            "        alpha = alpha * alpha;\n" +
            "\n" +
            "        positionToUse = positionToUse - alpha * delta * dir;\n" +
            "        //positionToUse = vec2(0,0);\n" +
            "\n" +
            "    }\n" +
            "\n" +
            "    return positionToUse;\n" +
            "\n" +
            "}\n" +
            "void main()\n" +
            "{\n" +
            "    vec2 positionToUse = textureCoordinate;\n" +
            "\n" +
            "    for (int j = 0; j < faceCount; j++) {\n" +
            "        for(int i = 0; i < arraySize; i++)\n" +
            "        {\n" +
            "           if (deltaArray[j * 4 + i] > 0.0\n" +
            "              && positionToUse.x > headPoints[j * 4 + 0] && positionToUse.x < headPoints[j * 4 + 2]\n" +
            "              && positionToUse.y > headPoints[j * 4 + 1] && positionToUse.y < headPoints[j * 4 + 3]) {\n" +
            "                  positionToUse = warpPositionToUse(positionToUse, vec2(leftContourPoints[(j * MAX_CONTOUR_POINT_COUNT + i) * 2], leftContourPoints[(j * MAX_CONTOUR_POINT_COUNT + i) * 2 + 1]), vec2(rightContourPoints[(j * MAX_CONTOUR_POINT_COUNT + i) * 2], rightContourPoints[(j * MAX_CONTOUR_POINT_COUNT + i) * 2 + 1]), radius[j], deltaArray[j * MAX_CONTOUR_POINT_COUNT + i], aspectRatio);\n" +
            "                  positionToUse = warpPositionToUse(positionToUse, vec2(rightContourPoints[(j * MAX_CONTOUR_POINT_COUNT + i) * 2], rightContourPoints[(j * MAX_CONTOUR_POINT_COUNT + i) * 2 + 1]), vec2(leftContourPoints[(j * MAX_CONTOUR_POINT_COUNT + i) * 2], leftContourPoints[(j * MAX_CONTOUR_POINT_COUNT + i) * 2 + 1]), radius[j], deltaArray[j * MAX_CONTOUR_POINT_COUNT + i], aspectRatio);\n" +
            "                  //positionToUse = vec2(0,0);\n" +
            "           }\n" +
            "        }\n" +
            "    }\n" +
            "\n" +
            "    gl_FragColor = texture2D(inputImageTexture, positionToUse);\n" +
            "}\n";
    /**
     * Not used by the shader or by the rest of this class.
     */
    public static final int MAX_JAW_POINT_COUNT = 2;
    public static final int MAX_CONTOUR_POINT_COUNT = 4;
    public static final int MAX_DETECTED_FACE_COUNT = 4;

    /**
     * Base deltas for portrait, one row of four contour points per face slot; setScale multiplies
     * them and setDeltaArray scales them again per face.
     */
    static final float[] md_portrait = new float[] {
            0.005f, 0.007f, 0.01f, 0.013f,
            0.005f, 0.007f, 0.01f, 0.013f,
            0.005f, 0.007f, 0.01f, 0.013f,
            0.005f, 0.007f, 0.01f, 0.013f
    };

    /**
     * Landscape counterpart of md_portrait with smaller deltas, chosen by
     * getDeltaBaseArray(false).
     */
    static final float[] md_landscape = new float[] {
            0.003f, 0.005f, 0.007f, 0.009f,
            0.003f, 0.005f, 0.007f, 0.009f,
            0.003f, 0.005f, 0.007f, 0.009f,
            0.003f, 0.005f, 0.007f, 0.009f
    };

    /**
     * This array is static and holds the default contour points. Every filter built with the
     * default constructor starts from its own copy of this array.
     */
    public static float defaultLeftContourPoints[] = new float[]{
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
    };

    /**
     * Same layout as the left array: 32 floats, that is four face slots of four (x, y) points, all
     * zero by default.
     */
    public static float defaultRightContourPoints[] = new float[]{
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
    };
    /**
     * One radius per face slot. The shader compares it with the aspect-corrected distance, and
     * setDeltaArray also uses it to derive the face size factor.
     */
    private float[] mRadius = new float[MAX_DETECTED_FACE_COUNT];

    /**
     * Number of contour points per face that the shader visits; the shader arrays hold only four
     * per face, so it must stay within 0..4.
     */
    private int mArraySize;
    /**
     * Stays 0 until setFaceCount is called, and with 0 the shader warps nothing.
     */
    private int mFaceCount;

    /**
     * Each element of the radius uniform array is looked up by its own indexed name, so setRadius
     * can upload one slot at a time.
     */
    private int[] mRadiusLocation = new int[MAX_DETECTED_FACE_COUNT];
    private int mAspectRatioLocation;
    private int mFaceCountLocation;
    private int mArraySizeLocation;
    private int mLeftContourPointsLocation;
    private int mRightContourPointsLocation;
    private int mDeltaArrayLocation;
    private int mHeadPointsLocation;

    /**
     * The constructor stores these arrays as given, so the setters below write into the caller's
     * arrays.
     */
    private float[] mLeftContourPoints;
    private float[] mRightContourPoints;
    private float[] mDeltaArray;
    /**
     * Per-face scaled copy of mDeltaArray that is actually uploaded; mDeltaArray keeps the
     * unscaled values so a later radius change rescales from them.
     */
    private float[] mDeltaArrayFaceFacotr;
    /**
     * Each face's box is stored as left, top, right, bottom. The initial left=0 and right=0 make
     * the test x > 0 && x < 0 false, so no pixel is warped until setHeadPoints fills a box.
     */
    private float[] mHeadPoints = new float[] { 0f, 1f, 0f, 1f, 0f, 1f, 0f, 1f, 0f, 1f, 0f, 1f, 0f, 1f, 0f, 1f};

    /**
     * -1 in both means the real output size is used for the aspect ratio.
     */
    private int mOverrideWidth;
    private int mOverrideHeight;
    private float mAspectRatio;

    private int mAngle;

    private boolean mNeedRotate;
    private boolean mIsFrontCamera;

    public GPUImageThinFaceFilter() {
        // Default radius 0.1 per face gives a face size factor of 1, so the portrait deltas are
        // used unscaled.
        this(new float [] { 0.1f, 0.1f, 0.1f, 0.1f}, 4, defaultLeftContourPoints.clone(), defaultRightContourPoints.clone(), md_portrait);
    }

    public GPUImageThinFaceFilter(
            final float[] radius, final int arraySize,
            final float[] leftContourPoints, final float[] rightContourPoints,
            final float[] deltaArray) {
        // The pass-through vertex shader hands the texture coordinate to the fragment shader
        // unchanged.
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                THIN_FACE_SHADER);
        this.mOverrideWidth = -1;
        this.mOverrideHeight = -1;

        this.mRadius = radius;
        this.mArraySize = arraySize;
        this.mLeftContourPoints = leftContourPoints;
        this.mRightContourPoints = rightContourPoints;
        this.mDeltaArray = deltaArray;
        // Sized to 16 to match the base delta tables, one delta per face slot and point.
        this.mDeltaArrayFaceFacotr = new float[md_portrait.length];
        this.mNeedRotate = false;
    }

    public GPUImageThinFaceFilter(final int overrideWidth, final int overrideHeight,
            final float[] radius, final int arraySize,
            final float[] leftContourPoints, final float[] rightContourPoints,
            final float[] deltaArray) {
        this(radius, arraySize,
                leftContourPoints, rightContourPoints,
                deltaArray);
        this.mOverrideWidth = overrideWidth;
        this.mOverrideHeight = overrideHeight;
    }

    @Override
    public void onInit() {
        super.onInit();
        mAspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
        mFaceCountLocation = GLES20.glGetUniformLocation(getProgram(), "faceCount");
        mArraySizeLocation = GLES20.glGetUniformLocation(getProgram(), "arraySize");
        mLeftContourPointsLocation = GLES20.glGetUniformLocation(getProgram(), "leftContourPoints");
        mRightContourPointsLocation = GLES20.glGetUniformLocation(getProgram(), "rightContourPoints");
        mDeltaArrayLocation = GLES20.glGetUniformLocation(getProgram(), "deltaArray");
        for (int index = 0; index < MAX_DETECTED_FACE_COUNT; index++) {
            // The four radius slots are looked up one by one, for example "radius[2]".
            mRadiusLocation[index] = GLES20.glGetUniformLocation(getProgram(), "radius[" + index + "]");
        }
        mHeadPointsLocation = GLES20.glGetUniformLocation(getProgram(), "headPoints");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();

        // setDeltaArray runs before the radius loop but reads mRadius, which the constructor
        // already filled, so the factors match the final radii.
        setArraySize(mArraySize);
        setDeltaArray(mDeltaArray);
        for (int index = 0; index < MAX_DETECTED_FACE_COUNT; index++) {
            // Each call copies the first eight floats of the stored array into slot index and then
            // uploads the whole array.
            setLeftContourPoints(index, mLeftContourPoints);
            setRightContourPoints(index, mRightContourPoints);
            // forced=false skips recomputing the deltas on every pass; setDeltaArray above already
            // used these radii.
            setRadius(index, mRadius[index], false);
        }

        setHeadPoints();
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        if (this.mOverrideWidth == -1 && this.mOverrideHeight == -1) {
            // Height over width: a 720x1280 output gives 1280/720 ≈ 1.778, which shrinks shader x
            // distances so that radius is measured in fractions of the height.
            mAspectRatio = (float) height / (float) width;
            this.setAspectRatio(mAspectRatio);

            super.onOutputSizeChanged(width, height);
        } else {
            // The override takes effect only when at least one override dimension is not -1; the
            // GL output size is still passed to the superclass.
            mAspectRatio = (float) this.mOverrideHeight / (float) this.mOverrideWidth;
            this.setAspectRatio(mAspectRatio);

            super.onOutputSizeChanged(width, height);
        }
    }

    private void setAspectRatio(float aspectRatio) {
        mAspectRatio = aspectRatio;
        setFloat(mAspectRatioLocation, aspectRatio);
    }

    /**
     * The stored size is used only at the next onOutputSizeChanged; it does not update the aspect
     * uniform by itself.
     */
    public void setOverrideDimension(int width, int height) {
        this.mOverrideWidth = width;
        this.mOverrideHeight = height;
    }

    /**
     * The deltas are recomputed because the face size factor depends on this radius. index must be
     * 0..3 or the array access throws.
     */
    public void setRadius(int index, float radius) {
        mRadius[index] = radius;
        setFloat(mRadiusLocation[index], radius);
        setDeltaArray(mDeltaArray);
    }

    /**
     * forced=true behaves like the public setRadius; false updates only the radius uniform and
     * leaves the uploaded deltas as they are.
     */
    void setRadius(int index, float radius, boolean forced) {
        if (forced) {
            setRadius(index, radius);
        } else {
            mRadius[index] = radius;
            setFloat(mRadiusLocation[index], radius);
        }
    }

    /**
     * Must be set before the faces' setHeadPoints calls, because the upload there fires on index
     * faceCount-1, and must not exceed 4, the shader's array capacity.
     */
    public void setFaceCount(int faceCount) {
        mFaceCount = faceCount;
        setInteger(mFaceCountLocation, faceCount);
    }

    private void setArraySize(int arraySize) {
        mArraySize = arraySize;
        setInteger(mArraySizeLocation, arraySize);
    }

    public void setLeftContourPoints(int index, float[] leftContourPoints) {
        // The source needs at least eight floats, that is four (x, y) points. The target offset is
        // 8*index, so index 2 fills entries 16..23.
        System.arraycopy(leftContourPoints, 0, mLeftContourPoints, 4 * 2 * index, 8);
        setFloatArray(mLeftContourPointsLocation, mLeftContourPoints);
    }

    public void setRightContourPoints(int index, float[] rightContourPoints) {
        System.arraycopy(rightContourPoints, 0, mRightContourPoints, 4 * 2 * index, 8);
        setFloatArray(mRightContourPointsLocation, mRightContourPoints);
    }

    public void setScale(boolean portrait, float scale) {
        // For example, portrait with scale 2 gives 0.01, 0.014, 0.02, 0.026 for every face slot
        // before the face size factor is applied.
        float[] deltaArray = new float[4 * MAX_CONTOUR_POINT_COUNT];
        float[] baseDeltas = getDeltaBaseArray(portrait);
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < MAX_CONTOUR_POINT_COUNT; j ++) {
                deltaArray[i * MAX_CONTOUR_POINT_COUNT + j] = baseDeltas[i * MAX_CONTOUR_POINT_COUNT + j] *  scale;
            }
        }

        setDeltaArray(deltaArray);
    }

    /**
     * Returns the shared static table itself, so writing into the result changes the base for
     * every instance.
     */
    public float[] getDeltaBaseArray(boolean portrait) {
        if (portrait) {
            return md_portrait;
        } else {
            return md_landscape;
        }
    }

    private static float FACESIZE_FACTOR_RADIUS_MAX = 0.06f;
    private static float FACESIZE_FACTOR_RADIUS_MIN = 0.02f;
    // Scales each face's deltas by a factor derived from that face's radius (at least 0.1).
    private void setDeltaArray(float[] deltaArray) {

        mDeltaArray = deltaArray;
        for (int faceIndex = 0; faceIndex < MAX_DETECTED_FACE_COUNT; faceIndex++) {
            float faceSizeFactor;

            // The factor ramps linearly between the two bounds: a radius of 0.04 gives
            // (0.04-0.02)/0.04 = 0.5, turning a delta of 0.01 into 0.005. A radius of 0.02 or less
            // gives 0.1.
            if (mRadius[faceIndex] > FACESIZE_FACTOR_RADIUS_MAX) {
                faceSizeFactor = 1f;
            } else if (mRadius[faceIndex] > FACESIZE_FACTOR_RADIUS_MIN) {
                faceSizeFactor = (mRadius[faceIndex] - FACESIZE_FACTOR_RADIUS_MIN) / (FACESIZE_FACTOR_RADIUS_MAX - FACESIZE_FACTOR_RADIUS_MIN);
            } else {
                faceSizeFactor = 0.1f;
            }
            if (faceSizeFactor < 0.1f) {
                faceSizeFactor = 0.1f;
            }
            // Walks the four points of one face slot; the bound is the face count constant, which
            // equals the point count.
            for (int i = 0; i < MAX_DETECTED_FACE_COUNT; i ++) {
                mDeltaArrayFaceFacotr[faceIndex * MAX_CONTOUR_POINT_COUNT + i] = mDeltaArray[faceIndex * MAX_CONTOUR_POINT_COUNT + i] * faceSizeFactor;
            }
        }
        setFloatArray(mDeltaArrayLocation, mDeltaArrayFaceFacotr);
    }

    public void setControlParameter(int angle, boolean isFrontCamera) {
        mAngle = angle;
        mIsFrontCamera = isFrontCamera;
    }

    public void setHeadPoints(int index, RectF faceRectF) {

        // Each side is widened by 0.1 in texture coordinates, so left 0.3 becomes 0.2. The shader
        // tests raw coordinates against this box without aspect correction.
        mHeadPoints[index * 4 + 0] = faceRectF.left - 0.1f;
        mHeadPoints[index * 4 + 1] = faceRectF.top - 0.1f;
        mHeadPoints[index * 4 + 2] = faceRectF.right + 0.1f;
        mHeadPoints[index * 4 + 3] = faceRectF.bottom + 0.1f;

        // Uploads only after the last face's box is written; the other calls only update the
        // array.
        if (index == mFaceCount - 1){
            setHeadPoints();
        }
    }

    public void setHeadPoints() {
        // Uploads all four boxes at once, including slots beyond faceCount, which the shader
        // ignores.
        setFloatArray(mHeadPointsLocation, mHeadPoints);
    }
}
