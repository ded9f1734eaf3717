/*
 * Builds a triangle mesh that stretches a fixed eye-makeup texture layout over face key points and
 * draws it with GL_TRIANGLES through the PGCustomizableDrawable2d base. On each init or update,
 * the key point array goes to KeyPointsConverter. The converter stores it and derives extra points
 * by perpendicular projection, even linear steps and SplineInterpolator curves, keyed by ids above
 * CUSTOM_EYE_POINT_START. updateVertexAndTextureArray then walks one of two static triangle index
 * lists, chosen by TYPE. It turns each id into device coordinates through the converter and into a
 * texture coordinate through TEXTURE_COORD_MAP. The resulting float arrays are copied into the
 * inherited buffers by the init and update hooks, and when image and display aspect ratios differ,
 * points are squeezed into a centred band first.
 */
package jp.co.cyberagent.android.gpuimage.gles.customdrawables;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.bravonex.baselib.config.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.cyberagent.android.gpuimage.gles.GlUtil;
import jp.co.cyberagent.android.gpuimage.gles.PGCustomizableDrawable2d;

/**
 * Holds one mesh for one side. mType is assigned only in the constructor, so the triangle list,
 * derived-point ids, debug id set and texture coordinates chosen for an instance stay the same for
 * its whole life.
 */
public class PGEyeMakeupDrawable2d extends PGCustomizableDrawable2d {

    /**
     * Ids strictly greater than this value are looked up in KeyPointsConverter's derived-point
     * map, and all others index the key point array directly. Left derived ids run from 1001 to
     * 1019 and right ones from 1101 to 1119, while every table entry is below 100, so the three
     * ranges never collide inside TEXTURE_COORD_MAP or a triangle list.
     */
    private static final int CUSTOM_EYE_POINT_START = 1000;
    private static final int EYE_POINT_LEFT_OUTER_EYEBROW_PROJECTION = 1001;
    private static final int EYE_POINT_LEFT_2ND_NOSE_PROJECTION = 1002;
    private static final int EYE_POINT_LEFT_LOWER_INTERPOLATE_1 = 1003;
    private static final int EYE_POINT_LEFT_LOWER_INTERPOLATE_2 = 1004;
    private static final int EYE_POINT_LEFT_LOWER_INTERPOLATE_3 = 1005;
    private static final int EYE_POINT_LEFT_LOWER_INTERPOLATE_4 = 1006;
    private static final int EYE_POINT_LEFT_EYEBROW_INTERPOLATE_1 = 1007;
    private static final int EYE_POINT_LEFT_EYEBROW_INTERPOLATE_2 = 1008;
    private static final int EYE_POINT_LEFT_EYEBROW_INTERPOLATE_3 = 1009;
    private static final int EYE_POINT_LEFT_EYEBROW_INTERPOLATE_4 = 1010;
    private static final int EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_1 = 1011;
    private static final int EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_2 = 1012;
    private static final int EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_3 = 1013;
    private static final int EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_4 = 1014;
    private static final int EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_1 = 1015;
    private static final int EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_2 = 1016;
    private static final int EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_3 = 1017;
    private static final int EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_4 = 1018;
    /**
     * Middle (dt 0.5) of the lower spline span from key 0 to key 2, between
     * LOWER_EYE_INTERPOLATE_1 at 0.25 and LOWER_EYE_INTERPOLATE_2 at 0.75; the name is used as it
     * stands.
     */
    private static final int EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_PRECISE_70 = 1019;

    /**
     * Right ids are the left ids plus 100, one for one, with the same roles, the same derivation
     * in KeyPointsConverter and the same texture coordinates.
     */
    private static final int EYE_POINT_RIGHT_OUTER_EYEBROW_PROJECTION = 1101;
    private static final int EYE_POINT_RIGHT_2ND_NOSE_PROJECTION = 1102;
    private static final int EYE_POINT_RIGHT_LOWER_INTERPOLATE_1 = 1103;
    private static final int EYE_POINT_RIGHT_LOWER_INTERPOLATE_2 = 1104;
    private static final int EYE_POINT_RIGHT_LOWER_INTERPOLATE_3 = 1105;
    private static final int EYE_POINT_RIGHT_LOWER_INTERPOLATE_4 = 1106;
    private static final int EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_1 = 1107;
    private static final int EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_2 = 1108;
    private static final int EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_3 = 1109;
    private static final int EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_4 = 1110;
    private static final int EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_1 = 1111;
    private static final int EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_2 = 1112;
    private static final int EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_3 = 1113;
    private static final int EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_4 = 1114;
    private static final int EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_1 = 1115;
    private static final int EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_2 = 1116;
    private static final int EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_3 = 1117;
    private static final int EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_4 = 1118;
    /**
     * Right counterpart of the left dt 0.5 lower-span point, filled by the same interpolate(0, 2,
     * 0.5f) call on the right-side curve.
     */
    private static final int EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_PRECIS_67 = 1119;


    /**
     * Twelve key point indices into the array passed to KeyPointsConverter.update. Positions 0 to
     * 9 and 11 appear in the triangle list, while position 10 is read only as the middle key of
     * the lower spline. The triangle lists and TEXTURE_COORD_MAP copy these values during class
     * loading, so writing to an entry later would change converter lookups but not the mesh. The
     * compiler's forward-reference rule keeps both tables above the arrays that read them.
     */
    private static int[] mMappingTableLeft = {79, 58, 38, 59, 75, 60, 42, 61, 62, 76, 63, 81};
    /**
     * Right-side indices with the same positional roles as the left table, so position k here
     * plays the part of position k there in every triangle, projection and spline.
     */
    private static int[] mMappingTableRight = {78, 55, 37, 54, 72, 53, 33, 52, 57, 73, 56, 80};
    private static final boolean VERTEX_DEBUG = false;
    private static final boolean TEXTURE_DEBUG = false;

    // Triangle list; indices above CUSTOM_EYE_POINT_START are points computed by KeyPointsConverter
    private static final int[] LEFT_EYE_MAKEUP_VERTEX_ARRAY = new int[] {
            mMappingTableLeft[0], mMappingTableLeft[1], mMappingTableLeft[2],
            mMappingTableLeft[1], EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_1, mMappingTableLeft[2],
            EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_1, EYE_POINT_LEFT_EYEBROW_INTERPOLATE_1, mMappingTableLeft[2],
            EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_1, mMappingTableLeft[3], EYE_POINT_LEFT_EYEBROW_INTERPOLATE_1,
            mMappingTableLeft[3], EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_2, EYE_POINT_LEFT_EYEBROW_INTERPOLATE_1,
            EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_2, EYE_POINT_LEFT_EYEBROW_INTERPOLATE_2, EYE_POINT_LEFT_EYEBROW_INTERPOLATE_1,
            EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_2, mMappingTableLeft[4], EYE_POINT_LEFT_EYEBROW_INTERPOLATE_2,
            mMappingTableLeft[4], EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_3, EYE_POINT_LEFT_EYEBROW_INTERPOLATE_2,
            EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_3, EYE_POINT_LEFT_EYEBROW_INTERPOLATE_3, EYE_POINT_LEFT_EYEBROW_INTERPOLATE_2,
            EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_3, mMappingTableLeft[5], EYE_POINT_LEFT_EYEBROW_INTERPOLATE_3,
            mMappingTableLeft[5], EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_4, EYE_POINT_LEFT_EYEBROW_INTERPOLATE_3,
            EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_4, EYE_POINT_LEFT_EYEBROW_INTERPOLATE_4, EYE_POINT_LEFT_EYEBROW_INTERPOLATE_3,
            EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_4, mMappingTableLeft[7], EYE_POINT_LEFT_EYEBROW_INTERPOLATE_4,
            mMappingTableLeft[7], mMappingTableLeft[6], EYE_POINT_LEFT_EYEBROW_INTERPOLATE_4,
            mMappingTableLeft[7], EYE_POINT_LEFT_OUTER_EYEBROW_PROJECTION, mMappingTableLeft[6],
            mMappingTableLeft[1], EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_1, EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_1,
            EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_1, EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_PRECISE_70, EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_1,
            EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_PRECISE_70, mMappingTableLeft[3], EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_1,
            EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_PRECISE_70, EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_2, mMappingTableLeft[3],
            EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_2, EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_2, mMappingTableLeft[3],
            EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_2, mMappingTableLeft[9], EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_2,
            mMappingTableLeft[9], mMappingTableLeft[4], EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_2,
            mMappingTableLeft[9], EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_3, mMappingTableLeft[4],
            mMappingTableLeft[9], EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_3, EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_3,
            EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_3, mMappingTableLeft[5], EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_3,
            EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_3, mMappingTableLeft[8], mMappingTableLeft[5],
            mMappingTableLeft[8], EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_4, mMappingTableLeft[5],
            mMappingTableLeft[8], EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_4, EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_4,
            EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_4, mMappingTableLeft[7], EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_4,
            mMappingTableLeft[11], mMappingTableLeft[1], mMappingTableLeft[0],
            mMappingTableLeft[11], EYE_POINT_LEFT_LOWER_INTERPOLATE_1, mMappingTableLeft[1],
            EYE_POINT_LEFT_LOWER_INTERPOLATE_1, EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_1, mMappingTableLeft[1],
            EYE_POINT_LEFT_LOWER_INTERPOLATE_1, EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_PRECISE_70, EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_1,
            EYE_POINT_LEFT_LOWER_INTERPOLATE_1, EYE_POINT_LEFT_LOWER_INTERPOLATE_2, EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_PRECISE_70,
            EYE_POINT_LEFT_LOWER_INTERPOLATE_2, EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_2, EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_PRECISE_70,
            EYE_POINT_LEFT_LOWER_INTERPOLATE_2, mMappingTableLeft[9], EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_2,
            EYE_POINT_LEFT_LOWER_INTERPOLATE_2, EYE_POINT_LEFT_LOWER_INTERPOLATE_3, mMappingTableLeft[9],
            EYE_POINT_LEFT_LOWER_INTERPOLATE_3, EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_3, mMappingTableLeft[9],
            EYE_POINT_LEFT_LOWER_INTERPOLATE_3, mMappingTableLeft[8], EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_3,
            EYE_POINT_LEFT_LOWER_INTERPOLATE_3, EYE_POINT_LEFT_LOWER_INTERPOLATE_4, mMappingTableLeft[8],
            EYE_POINT_LEFT_LOWER_INTERPOLATE_4, EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_4, mMappingTableLeft[8],
            EYE_POINT_LEFT_LOWER_INTERPOLATE_4, mMappingTableLeft[7], EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_4,
            EYE_POINT_LEFT_LOWER_INTERPOLATE_4, EYE_POINT_LEFT_2ND_NOSE_PROJECTION, mMappingTableLeft[7],
            EYE_POINT_LEFT_2ND_NOSE_PROJECTION, EYE_POINT_LEFT_OUTER_EYEBROW_PROJECTION, mMappingTableLeft[7]
    };

    /**
     * Same 44 triangles in the same order as the left list, with each left id replaced by its
     * right counterpart. Both lists therefore hold 132 entries, and entry i in either maps to the
     * same texture coordinate. The first block of 15 uses the upper spline and eyebrow ids, the
     * middle 14 use upper and lower spline ids, and the last 15 use lower spline and lower-line
     * ids. Each block also uses table entries, and the projection ids appear at block ends.
     */
    private static final int[] RIGHT_EYE_MAKEUP_VERTEX_ARRAY = new int[] {
            mMappingTableRight[0],mMappingTableRight[1],mMappingTableRight[2],
            mMappingTableRight[1],EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_1,mMappingTableRight[2],
            EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_1,EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_1,mMappingTableRight[2],
            EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_1,mMappingTableRight[3],EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_1,
            mMappingTableRight[3],EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_2,EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_1,
            EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_2,EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_2,EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_1,
            EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_2,mMappingTableRight[4],EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_2,
            mMappingTableRight[4],EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_3,EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_2,
            EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_3,EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_3,EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_2,
            EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_3,mMappingTableRight[5],EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_3,
            mMappingTableRight[5],EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_4,EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_3,
            EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_4,EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_4,EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_3,
            EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_4,mMappingTableRight[7],EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_4,
            mMappingTableRight[7],mMappingTableRight[6],EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_4,
            mMappingTableRight[7],EYE_POINT_RIGHT_OUTER_EYEBROW_PROJECTION,mMappingTableRight[6],

            mMappingTableRight[1],EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_1,EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_1,
            EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_1,EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_PRECIS_67,EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_1,
            EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_PRECIS_67,mMappingTableRight[3],EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_1,
            EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_PRECIS_67,EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_2,mMappingTableRight[3],
            EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_2,EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_2,mMappingTableRight[3],
            EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_2,mMappingTableRight[9],EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_2,
            mMappingTableRight[9],mMappingTableRight[4],EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_2,
            mMappingTableRight[9],EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_3,mMappingTableRight[4],
            mMappingTableRight[9],EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_3,EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_3,
            EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_3,mMappingTableRight[5],EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_3,
            EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_3,mMappingTableRight[8],mMappingTableRight[5],
            mMappingTableRight[8],EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_4,mMappingTableRight[5],
            mMappingTableRight[8],EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_4,EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_4,
            EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_4,mMappingTableRight[7],EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_4,

            mMappingTableRight[11],mMappingTableRight[1],mMappingTableRight[0],
            mMappingTableRight[11],EYE_POINT_RIGHT_LOWER_INTERPOLATE_1,mMappingTableRight[1],
            EYE_POINT_RIGHT_LOWER_INTERPOLATE_1,EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_1,mMappingTableRight[1],
            EYE_POINT_RIGHT_LOWER_INTERPOLATE_1,EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_PRECIS_67,EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_1,
            EYE_POINT_RIGHT_LOWER_INTERPOLATE_1,EYE_POINT_RIGHT_LOWER_INTERPOLATE_2,EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_PRECIS_67,
            EYE_POINT_RIGHT_LOWER_INTERPOLATE_2,EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_2,EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_PRECIS_67,
            EYE_POINT_RIGHT_LOWER_INTERPOLATE_2,mMappingTableRight[9],EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_2,
            EYE_POINT_RIGHT_LOWER_INTERPOLATE_2,EYE_POINT_RIGHT_LOWER_INTERPOLATE_3,mMappingTableRight[9],
            EYE_POINT_RIGHT_LOWER_INTERPOLATE_3,EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_3,mMappingTableRight[9],
            EYE_POINT_RIGHT_LOWER_INTERPOLATE_3,mMappingTableRight[8],EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_3,
            EYE_POINT_RIGHT_LOWER_INTERPOLATE_3,EYE_POINT_RIGHT_LOWER_INTERPOLATE_4,mMappingTableRight[8],
            EYE_POINT_RIGHT_LOWER_INTERPOLATE_4,EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_4,mMappingTableRight[8],
            EYE_POINT_RIGHT_LOWER_INTERPOLATE_4,mMappingTableRight[7],EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_4,
            EYE_POINT_RIGHT_LOWER_INTERPOLATE_4,EYE_POINT_RIGHT_2ND_NOSE_PROJECTION,mMappingTableRight[7],
            EYE_POINT_RIGHT_2ND_NOSE_PROJECTION,EYE_POINT_RIGHT_OUTER_EYEBROW_PROJECTION,mMappingTableRight[7]};

    /**
     * Shared by all instances and filled once in the static block, keyed by point id. Position 10
     * of either table has no entry, which matches its absence from the triangle lists. An id
     * without an entry would leave its texture slot at the earlier value, zero on the first fill.
     */
    private static final Map<Integer, PointF> TEXTURE_COORD_MAP = new HashMap<>();
    /**
     * Per-instance despite its constant-style name. initDebugVertexSetIfNeeded fills it once with
     * the distinct ids of the instance's triangle list: 11 table entries plus 19 derived ids, 30
     * in all for either side.
     */
    private final Set<Integer> VERTEX_COORD_SET = new HashSet<>();

    /**
     * 132 list entries times two floats gives 264. The size comes from the left list, but the
     * right one has the same length, so it fits every type. Slots whose point comes back null keep
     * their earlier value.
     */
    private float[] mEyeMakeupVertexArray = new float[LEFT_EYE_MAKEUP_VERTEX_ARRAY.length * 2];
    /**
     * For a given type its contents come only from the static TEXTURE_COORD_MAP, so every refill
     * writes the same numbers.
     */
    private float[] mEyeMakeupTextureArray = new float[LEFT_EYE_MAKEUP_VERTEX_ARRAY.length * 2];
    /**
     * Holds the latest key points and the derived points. Both the mesh build and
     * getDebugVertexArray read through it, and the debug call can replace its key points.
     */
    private KeyPointsConverter mKeyPointsConverter = new KeyPointsConverter();
    private TYPE mType;
    /**
     * Width over height. convert compares the two ratios exactly and remaps points only when they
     * differ.
     */
    private float mImageRatio;
    private float mDisplayRatio;
    private float mDisplayWidth;
    private float mDisplayHeight;

    static {
        // Texture coordinates for every id in the left triangle list, all between 0 and 1. The
        // dynamic types store 1 - y from these, and the static types store y as is.
        TEXTURE_COORD_MAP.put(mMappingTableLeft[0], new PointF(0.100000024f, 0.41960096f));
        TEXTURE_COORD_MAP.put(mMappingTableLeft[1], new PointF(0.27988946f, 0.4339994f));
        TEXTURE_COORD_MAP.put(mMappingTableLeft[2], new PointF(0.26041532f, 0.7023177f));
        TEXTURE_COORD_MAP.put(mMappingTableLeft[3], new PointF(0.39020514f, 0.4823272f));
        TEXTURE_COORD_MAP.put(mMappingTableLeft[4], new PointF(0.5f, 0.5f));
        TEXTURE_COORD_MAP.put(mMappingTableLeft[5], new PointF(0.62678456f, 0.5015621f));
        TEXTURE_COORD_MAP.put(mMappingTableLeft[6], new PointF(0.8639231f, 0.69652355f));
        TEXTURE_COORD_MAP.put(mMappingTableLeft[7], new PointF(0.72713614f, 0.4656992f));
        TEXTURE_COORD_MAP.put(mMappingTableLeft[8], new PointF(0.62954473f, 0.42453754f));
        TEXTURE_COORD_MAP.put(mMappingTableLeft[9], new PointF(0.48912227f, 0.4052664f));
        TEXTURE_COORD_MAP.put(mMappingTableLeft[11], new PointF(0.18049204f, 0.1934273f));

        // Derived left ids: their positions are recomputed by KeyPointsConverter.update on each
        // call, while their texture coordinates stay fixed here.
        TEXTURE_COORD_MAP.put(EYE_POINT_LEFT_OUTER_EYEBROW_PROJECTION, new PointF(0.8998151f, 0.4779382f));
        TEXTURE_COORD_MAP.put(EYE_POINT_LEFT_2ND_NOSE_PROJECTION,new PointF(0.93771935f, 0.24709845f));
        TEXTURE_COORD_MAP.put(EYE_POINT_LEFT_LOWER_INTERPOLATE_1,new PointF(0.3319373f, 0.20416176f));
        TEXTURE_COORD_MAP.put(EYE_POINT_LEFT_LOWER_INTERPOLATE_2,new PointF(0.4833827f, 0.2148957f));
        TEXTURE_COORD_MAP.put(EYE_POINT_LEFT_LOWER_INTERPOLATE_3,new PointF(0.6348283f, 0.22563004f));
        TEXTURE_COORD_MAP.put(EYE_POINT_LEFT_LOWER_INTERPOLATE_4,new PointF(0.7862737f, 0.23636425f));
        TEXTURE_COORD_MAP.put(EYE_POINT_LEFT_EYEBROW_INTERPOLATE_1,new PointF(0.381117f, 0.7011589f));
        TEXTURE_COORD_MAP.put(EYE_POINT_LEFT_EYEBROW_INTERPOLATE_2,new PointF(0.5018184f, 0.6999999f));
        TEXTURE_COORD_MAP.put(EYE_POINT_LEFT_EYEBROW_INTERPOLATE_3,new PointF(0.62251997f, 0.6988412f));
        TEXTURE_COORD_MAP.put(EYE_POINT_LEFT_EYEBROW_INTERPOLATE_4,new PointF(0.7432215f, 0.69768226f));
        TEXTURE_COORD_MAP.put(EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_1,new PointF(0.33504725f, 0.46006954f));
        TEXTURE_COORD_MAP.put(EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_2,new PointF(0.44510257f, 0.49416304f));
        TEXTURE_COORD_MAP.put(EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_3,new PointF(0.56339216f, 0.50446284f));
        TEXTURE_COORD_MAP.put(EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_4,new PointF(0.67696023f, 0.48621905f));
        TEXTURE_COORD_MAP.put(EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_1,new PointF(0.3338709f, 0.41506684f));
        TEXTURE_COORD_MAP.put(EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_PRECISE_70,new PointF(0.3878522f, 0.40074205f));
        TEXTURE_COORD_MAP.put(EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_2,new PointF(0.43848717f, 0.40001965f));
        TEXTURE_COORD_MAP.put(EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_3,new PointF(0.5593337f, 0.4121735f));
        TEXTURE_COORD_MAP.put(EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_4,new PointF(0.67834044f, 0.44307053f));

        // Right entries repeat the left values exactly, so both sides sample the same texture
        // layout and differ only in where their vertices land.
        TEXTURE_COORD_MAP.put(mMappingTableRight[0], new PointF(0.100000024f, 0.41960096f));
        TEXTURE_COORD_MAP.put(mMappingTableRight[1], new PointF(0.27988946f, 0.4339994f));
        TEXTURE_COORD_MAP.put(mMappingTableRight[2], new PointF(0.26041532f, 0.7023177f));
        TEXTURE_COORD_MAP.put(mMappingTableRight[3], new PointF(0.39020514f, 0.4823272f));
        TEXTURE_COORD_MAP.put(mMappingTableRight[4], new PointF(0.5f, 0.5f));
        TEXTURE_COORD_MAP.put(mMappingTableRight[5], new PointF(0.62678456f, 0.5015621f));
        TEXTURE_COORD_MAP.put(mMappingTableRight[6], new PointF(0.8639231f, 0.69652355f));
        TEXTURE_COORD_MAP.put(mMappingTableRight[7], new PointF(0.72713614f, 0.4656992f));
        TEXTURE_COORD_MAP.put(mMappingTableRight[8], new PointF(0.62954473f, 0.42453754f));
        TEXTURE_COORD_MAP.put(mMappingTableRight[9], new PointF(0.48912227f, 0.4052664f));
        TEXTURE_COORD_MAP.put(mMappingTableRight[11], new PointF(0.18049204f, 0.1934273f));

        TEXTURE_COORD_MAP.put(EYE_POINT_RIGHT_OUTER_EYEBROW_PROJECTION, new PointF(0.8998151f, 0.4779382f));
        TEXTURE_COORD_MAP.put(EYE_POINT_RIGHT_2ND_NOSE_PROJECTION,new PointF(0.93771935f, 0.24709845f));
        TEXTURE_COORD_MAP.put(EYE_POINT_RIGHT_LOWER_INTERPOLATE_1,new PointF(0.3319373f, 0.20416176f));
        TEXTURE_COORD_MAP.put(EYE_POINT_RIGHT_LOWER_INTERPOLATE_2,new PointF(0.4833827f, 0.2148957f));
        TEXTURE_COORD_MAP.put(EYE_POINT_RIGHT_LOWER_INTERPOLATE_3,new PointF(0.6348283f, 0.22563004f));
        TEXTURE_COORD_MAP.put(EYE_POINT_RIGHT_LOWER_INTERPOLATE_4,new PointF(0.7862737f, 0.23636425f));
        TEXTURE_COORD_MAP.put(EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_1,new PointF(0.381117f, 0.7011589f));
        TEXTURE_COORD_MAP.put(EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_2,new PointF(0.5018184f, 0.6999999f));
        TEXTURE_COORD_MAP.put(EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_3,new PointF(0.62251997f, 0.6988412f));
        TEXTURE_COORD_MAP.put(EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_4,new PointF(0.7432215f, 0.69768226f));
        TEXTURE_COORD_MAP.put(EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_1,new PointF(0.33504725f, 0.46006954f));
        TEXTURE_COORD_MAP.put(EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_2,new PointF(0.44510257f, 0.49416304f));
        TEXTURE_COORD_MAP.put(EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_3,new PointF(0.56339216f, 0.50446284f));
        TEXTURE_COORD_MAP.put(EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_4,new PointF(0.67696023f, 0.48621905f));
        TEXTURE_COORD_MAP.put(EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_1,new PointF(0.3338709f, 0.41506684f));
        TEXTURE_COORD_MAP.put(EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_PRECIS_67,new PointF(0.3878522f, 0.40074205f));
        TEXTURE_COORD_MAP.put(EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_2,new PointF(0.43848717f, 0.40001965f));
        TEXTURE_COORD_MAP.put(EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_3,new PointF(0.5593337f, 0.4121735f));
        TEXTURE_COORD_MAP.put(EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_4,new PointF(0.67834044f, 0.44307053f));

    }

    /**
     * RIGHT and STATIC_LEFT use the left table, list and ids, while LEFT and STATIC_RIGHT use the
     * right ones. The static types flip the vertex y instead of the texture y. UNKNOWN matches no
     * case anywhere, so no points are derived, the float arrays stay zero and getDebugVertexArray
     * returns an empty array.
     */
    public enum TYPE {
        UNKNOWN,
        LEFT,
        RIGHT,
        STATIC_LEFT,
        STATIC_RIGHT,
    }

    /**
     * Both heights must be nonzero, or a ratio becomes infinite or NaN. The converter and float
     * arrays exist once super() returns. The type and ratios are set before super.init, so any
     * hook reached from init already sees them.
     */
    public PGEyeMakeupDrawable2d(TYPE type, PointF[] initialPoints, float imageWidth, float imageHeight,
                                 float displayWidth, float displayHeight) {
        super();
        mType = type;
        mDisplayWidth = displayWidth;
        mDisplayHeight = displayHeight;
        mImageRatio = imageWidth / imageHeight;
        mDisplayRatio = displayWidth / displayHeight;

        mKeyPointsConverter.setType(type);
        super.init(initialPoints, imageWidth, imageHeight);
    }

    /**
     * Uses the image size as the display size, so the two ratios are equal and convert never
     * remaps points.
     */
    public PGEyeMakeupDrawable2d(TYPE type, PointF[] initialPoints, float imageWidth, float imageHeight) {
        this(type, initialPoints, imageWidth, imageHeight, imageWidth, imageHeight);
    }

    /**
     * Fills both float arrays from the initial points, then wraps each in a new buffer. The
     * returned 264 is the float count of each array: 132 vertices of two floats.
     */
    @Override
    protected int onCoordinatesInited(PointF[] initialPoints) {
        updateVertexAndTextureArray(initialPoints);
        mVertexArray = GlUtil.createFloatBuffer(mEyeMakeupVertexArray);
        mTexCoordArray = GlUtil.createFloatBuffer(mEyeMakeupTextureArray);
        return (LEFT_EYE_MAKEUP_VERTEX_ARRAY.length) * 2;
    }

    /**
     * Refills the vertex array from the new points and copies it into the existing buffer,
     * creating one only if none exists yet. The texture buffer is just rewound, because its
     * contents depend only on the type and never change between updates.
     */
    @Override
    protected int onCoordinatesUpdated(PointF[] updatedPoints) {
        updateVertexAndTextureArray(updatedPoints);
        if (mVertexArray == null) {
            mVertexArray = GlUtil.createFloatBuffer(mEyeMakeupVertexArray);
        } else {
            // put writes from the current position and advances it by 264, so this expects
            // position 0 on entry. The rewind afterwards leaves the buffer readable from its
            // start.
            mVertexArray.put(mEyeMakeupVertexArray);
            mVertexArray.position(0);
        }
        if (mTexCoordArray == null) {
            mTexCoordArray = GlUtil.createFloatBuffer(mEyeMakeupTextureArray);
        } else {
            mTexCoordArray.position(0);
        }
        // Same float count as at init, since the list length never changes.
        return (LEFT_EYE_MAKEUP_VERTEX_ARRAY.length) * 2;
    }

    @Override
    protected void onPostInited() {
        // Vertex count is the inherited coordinate length over coordinates per vertex; with 264
        // floats and two per vertex that would be 132. GL_TRIANGLES takes consecutive triples,
        // matching the three-entry rows of the triangle lists.
        mVertexCount = mCoordLength / mCoordsPerVertex;
        mGLDrawMode = GLES20.GL_TRIANGLES;
    }

    @Override
    protected void onPostUpdated() {
        // Recomputed after each update; the draw mode set at init is left as it was.
        mVertexCount = mCoordLength / mCoordsPerVertex;
    }

    /**
     * Returns one device coordinate pair per distinct id of the instance's list, in HashSet
     * iteration order rather than triangle order, so pairs cannot be matched to triangles by
     * position. A null argument keeps the converter's previous key points and derived points. The
     * y formula is the non-flipped one for every type, static ones included.
     */
    public float[] getDebugVertexArray(PointF[] updatedPoints) {

        initDebugVertexSetIfNeeded(mType);

        // 60 floats for any side type and 0 for UNKNOWN, since the set holds either 30 ids or
        // none.
        float[] textureDebugArray = new float[VERTEX_COORD_SET.size() * 2];
        if (updatedPoints != null) {
            mKeyPointsConverter.update(updatedPoints);
        }

        int i = 0;
        for (Integer pointId : VERTEX_COORD_SET) {
            PointF point = mKeyPointsConverter.convert(pointId);
            // A null point is logged and its pair stays at 0, 0. i still advances, so later pairs
            // keep their slots.
            if (point != null) {
                // Maps 0..mWidth to -1..1: an x of a quarter of mWidth gives 0.25 * 2 - 1 = -0.5.
                textureDebugArray[2 * i] = point.x / mWidth * 2 - 1;
                textureDebugArray[2 * i + 1] = point.y / mHeight * 2 - 1;
            } else {
                Logger.error("get null point!");
            }
            i++;
        }
        return textureDebugArray;
    }

    /**
     * Fills VERTEX_COORD_SET once, and the early return makes later calls skip the work. The side
     * is picked with the same case grouping as the converter, so every id in the set is one the
     * converter computes.
     */
    private void initDebugVertexSetIfNeeded(TYPE type) {
        if (!VERTEX_COORD_SET.isEmpty()) {
            return;
        }

        int[] vertexArray;
        switch (type) {
            case RIGHT:
            case STATIC_LEFT:
                vertexArray = LEFT_EYE_MAKEUP_VERTEX_ARRAY;
                break;
            case LEFT:
            case STATIC_RIGHT:
                vertexArray = RIGHT_EYE_MAKEUP_VERTEX_ARRAY;
                break;
            // UNKNOWN leaves the set empty, so this switch runs again on every call.
            default:
                return;
        }
        // Boxed by hand because Arrays.asList on an int[] would give a one-element list holding
        // the array rather than its numbers. The set then drops the repeated ids.
        Integer[] vertexIntegerArray = new Integer[vertexArray.length];
        for (int i = 0; i < vertexArray.length; i++) {
            vertexIntegerArray[i] = vertexArray[i];
        }
        VERTEX_COORD_SET.addAll(Arrays.asList(vertexIntegerArray));
    }

    /**
     * The converter is updated first, so derived ids reflect the new points before any lookup.
     * Each case walks its triangle list once for positions and once for texture coordinates,
     * writing slots i*2 and i*2+1 for list entry i.
     */
    private void updateVertexAndTextureArray(PointF[] newPointArray) {
        mKeyPointsConverter.update(newPointArray);

        switch (mType) {
            case LEFT: {
                // LEFT draws with the right-side list, matching the converter, which derives right
                // ids for LEFT.
                int[] copyVertexArray = RIGHT_EYE_MAKEUP_VERTEX_ARRAY;
                for (int i = 0; i < copyVertexArray.length; i++) {
                    PointF point = mKeyPointsConverter.convert(copyVertexArray[i]);
                    if (point != null) {
                        // Image pixels to device coordinates without a y flip. With mWidth 720, x
                        // 540 gives 540 / 720 * 2 - 1 = 0.5, and y 0 gives -1.
                        mEyeMakeupVertexArray[i * 2] = point.x / mWidth * 2 - 1;
                        mEyeMakeupVertexArray[i * 2 + 1] = point.y / mHeight * 2 - 1;
                    }
                }

                for (int i = 0; i < copyVertexArray.length; i++) {
                    PointF point = TEXTURE_COORD_MAP.get(copyVertexArray[i]);
                    if (point != null) {
                        mEyeMakeupTextureArray[i * 2] = point.x;
                        // The texture y is flipped here because the vertex y above is not; each
                        // case flips exactly one of the two.
                        mEyeMakeupTextureArray[i * 2 + 1] = 1 - point.y;
                    }
                }
                break;
            }
            case RIGHT: {
                // RIGHT draws with the left-side list, again the side the converter fills for
                // RIGHT.
                int[] copyVertexArray = LEFT_EYE_MAKEUP_VERTEX_ARRAY;
                for (int i = 0; i < copyVertexArray.length; i++) {
                    PointF point = mKeyPointsConverter.convert(copyVertexArray[i]);
                    if (point != null) {
                        mEyeMakeupVertexArray[i * 2] = point.x / mWidth * 2 - 1;
                        mEyeMakeupVertexArray[i * 2 + 1] = point.y / mHeight * 2 - 1;
                    }
                }

                for (int i = 0; i < copyVertexArray.length; i++) {
                    PointF point = TEXTURE_COORD_MAP.get(copyVertexArray[i]);
                    if (point != null) {
                        mEyeMakeupTextureArray[i * 2] = point.x;
                        mEyeMakeupTextureArray[i * 2 + 1] = 1 - point.y;
                    }
                }
                break;
            }
            case STATIC_LEFT: {
                int[] copyVertexArray = LEFT_EYE_MAKEUP_VERTEX_ARRAY;
                for (int i = 0; i < copyVertexArray.length; i++) {
                    PointF point = mKeyPointsConverter.convert(copyVertexArray[i]);
                    if (point != null) {
                        mEyeMakeupVertexArray[i * 2] = point.x / mWidth * 2 - 1;
                        // Static types flip the vertex y instead: y 0 gives 1 - 0 = 1, and y equal
                        // to mHeight gives -1.
                        mEyeMakeupVertexArray[i * 2 + 1] = 1 - point.y / mHeight * 2;
                    }
                }

                for (int i = 0; i < copyVertexArray.length; i++) {
                    PointF point = TEXTURE_COORD_MAP.get(copyVertexArray[i]);
                    if (point != null) {
                        mEyeMakeupTextureArray[i * 2] = point.x;
                        // Texture y is stored unflipped, since the vertex y above is already
                        // flipped.
                        mEyeMakeupTextureArray[i * 2 + 1] = point.y;
                    }
                }
                break;
            }
            case STATIC_RIGHT: {
                // STATIC_RIGHT uses the right-side list, as LEFT does.
                int[] copyVertexArray = RIGHT_EYE_MAKEUP_VERTEX_ARRAY;
                for (int i = 0; i < copyVertexArray.length; i++) {
                    PointF point = mKeyPointsConverter.convert(copyVertexArray[i]);
                    if (point != null) {
                        mEyeMakeupVertexArray[i * 2] = point.x / mWidth * 2 - 1;
                        mEyeMakeupVertexArray[i * 2 + 1] = 1 - point.y / mHeight * 2;
                    }
                }

                for (int i = 0; i < copyVertexArray.length; i++) {
                    PointF point = TEXTURE_COORD_MAP.get(copyVertexArray[i]);
                    if (point != null) {
                        mEyeMakeupTextureArray[i * 2] = point.x;
                        mEyeMakeupTextureArray[i * 2 + 1] = point.y;
                    }
                }
                break;
            }
            // UNKNOWN writes nothing, so both arrays keep their zeros.
            default:
                break;
        }
    }

    /**
     * Inner class, so convert reads the outer ratios, mWidth and mHeight directly. It keeps the
     * caller's key point array itself, plus mMap, whose entries for the current side are
     * overwritten on each update.
     */
    private class KeyPointsConverter {
        private TYPE mType;
        private PointF[] mKeyPoints;
        private Map<Integer, PointF> mMap = new HashMap<>();
        private SplineInterpolator mUpperSplineInterpolator;
        private SplineInterpolator mLowerSplineInterpolator;

        /**
         * Must run before update, since a switch on a null enum throws a NullPointerException; the
         * outer constructor calls it before super.init.
         */
        public void setType(TYPE type) {
            mType = type;
        }

        /**
         * The steps run in a fixed order. The splines are rebuilt first, the first projection must
         * exist before the second projection that uses it, and the lower line needs the second
         * projection. Every derived id of the chosen side is rewritten on each call.
         */
        public void update(PointF[] newPointArray) {
            // Later convert calls for ids at or below the start read from this same array.
            mKeyPoints = newPointArray;
            switch (mType) {
                case RIGHT:
                case STATIC_LEFT: {

                    // Upper spline keys are positions 1, 3, 4, 5 and 7, and the lower ones below
                    // are 1, 10, 9, 8 and 7, so both curves start and end at the same two key
                    // points.
                    PointF[] upperKeyPoints = new PointF[]{
                            mKeyPoints[mMappingTableLeft[1]],
                            mKeyPoints[mMappingTableLeft[3]],
                            mKeyPoints[mMappingTableLeft[4]],
                            mKeyPoints[mMappingTableLeft[5]],
                            mKeyPoints[mMappingTableLeft[7]]
                    };
                    PointF[] lowerKeyPoints = new PointF[]{
                            mKeyPoints[mMappingTableLeft[1]],
                            mKeyPoints[mMappingTableLeft[10]],
                            mKeyPoints[mMappingTableLeft[9]],
                            mKeyPoints[mMappingTableLeft[8]],
                            mKeyPoints[mMappingTableLeft[7]]
                    };
                    updateInterpolator(upperKeyPoints,lowerKeyPoints);
                   // Foot of the perpendicular from position 6 onto the line through positions 1
                   // and 7.
                   PointF pointDisplayLeft = computeOrthogonalProjection(mKeyPoints[mMappingTableLeft[1]],mKeyPoints[mMappingTableLeft[7]],mKeyPoints[mMappingTableLeft[6]]);
                    mMap.put(EYE_POINT_LEFT_OUTER_EYEBROW_PROJECTION, pointDisplayLeft);

                    // Projects position 11 onto the line through position 6 and that foot. That
                    // line is perpendicular to the 1-7 line, so the result lines up with position
                    // 6 along the perpendicular. If position 6 lies on the 1-7 line, the foot
                    // equals it, dx is 0 and the vertical branch is taken.
                    PointF pointOutNoseLeft = computeOrthogonalProjection(mKeyPoints[mMappingTableLeft[6]],pointDisplayLeft,mKeyPoints[mMappingTableLeft[11]]);
                    mMap.put(EYE_POINT_LEFT_2ND_NOSE_PROJECTION, pointOutNoseLeft);

                   // Four points at 1/5, 2/5, 3/5 and 4/5 of the way from position 11 to the
                   // second projection, in even steps along that segment.
                   PointF pointLowerEyeLine = computeInterpolation(mKeyPoints[mMappingTableLeft[11]],pointOutNoseLeft,1,5);
                    mMap.put(EYE_POINT_LEFT_LOWER_INTERPOLATE_1, pointLowerEyeLine);

                    PointF pointLowerEyeLine2 = computeInterpolation(mKeyPoints[mMappingTableLeft[11]],pointOutNoseLeft,2,5);
                    mMap.put(EYE_POINT_LEFT_LOWER_INTERPOLATE_2, pointLowerEyeLine2);

                    PointF pointLowerEyeLine3 = computeInterpolation(mKeyPoints[mMappingTableLeft[11]],pointOutNoseLeft,3,5);
                    mMap.put(EYE_POINT_LEFT_LOWER_INTERPOLATE_3, pointLowerEyeLine3);

                    PointF pointLowerEyeLine4 = computeInterpolation(mKeyPoints[mMappingTableLeft[11]],pointOutNoseLeft,4,5);
                    mMap.put(EYE_POINT_LEFT_LOWER_INTERPOLATE_4, pointLowerEyeLine4);


                    // The same even steps from position 2 to position 6.
                    PointF pointEyebrow = computeInterpolation(mKeyPoints[mMappingTableLeft[2]],mKeyPoints[mMappingTableLeft[6]],1,5);
                    mMap.put(EYE_POINT_LEFT_EYEBROW_INTERPOLATE_1, pointEyebrow);

                    PointF pointEyebrow2 = computeInterpolation(mKeyPoints[mMappingTableLeft[2]],mKeyPoints[mMappingTableLeft[6]],2,5);
                    mMap.put(EYE_POINT_LEFT_EYEBROW_INTERPOLATE_2, pointEyebrow2);

                    PointF pointEyebrow3 = computeInterpolation(mKeyPoints[mMappingTableLeft[2]],mKeyPoints[mMappingTableLeft[6]],3,5);
                    mMap.put(EYE_POINT_LEFT_EYEBROW_INTERPOLATE_3, pointEyebrow3);

                    PointF pointEyebrow4 = computeInterpolation(mKeyPoints[mMappingTableLeft[2]],mKeyPoints[mMappingTableLeft[6]],4,5);
                    mMap.put(EYE_POINT_LEFT_EYEBROW_INTERPOLATE_4, pointEyebrow4);

                    // interpolate(i, 0.5f) for i from 0 to 3 gives one point per span between the
                    // five upper keys, at the middle of each span's linear coordinate.
                    PointF pointUpperEye = mUpperSplineInterpolator.interpolate(0, 0.5f);
                    mMap.put(EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_1, pointUpperEye);

                    PointF pointUpperEye2 = mUpperSplineInterpolator.interpolate(1, 0.5f);
                    mMap.put(EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_2, pointUpperEye2);

                    PointF pointUpperEye3 = mUpperSplineInterpolator.interpolate(2, 0.5f);
                    mMap.put(EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_3, pointUpperEye3);

                    PointF pointUpperEye4 = mUpperSplineInterpolator.interpolate(3, 0.5f);
                    mMap.put(EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_4, pointUpperEye4);

                    // The lower curve's first span goes from key 0 straight to key 2 and is
                    // sampled at 0.25, 0.5 and 0.75. Key 1, position 10, is therefore not on the
                    // curve and only shapes the tangents, and through them the steepness test.
                    // Spans 2 and 3 get one middle point each, giving five lower points against
                    // four upper ones.
                    PointF pointLowerEye = mLowerSplineInterpolator.interpolate(0,2, 0.25f);
                    mMap.put(EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_1, pointLowerEye);

                    PointF pointLowerEye70 = mLowerSplineInterpolator.interpolate(0,2, 0.5f);
                    mMap.put(EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_PRECISE_70, pointLowerEye70);

                    PointF pointLowerEye2 = mLowerSplineInterpolator.interpolate(0,2, 0.75f);
                    mMap.put(EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_2, pointLowerEye2);

                    PointF pointLowerEye3 = mLowerSplineInterpolator.interpolate(2, 0.5f);
                    mMap.put(EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_3, pointLowerEye3);

                    PointF pointLowerEye4 = mLowerSplineInterpolator.interpolate(3, 0.5f);
                    mMap.put(EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_4, pointLowerEye4);

                    break;
                }
                // Mirror of the case above using the right table and right ids, with every step
                // and parameter the same.
                case LEFT:
                case STATIC_RIGHT: {

                    PointF[] upperKeyPoints = new PointF[]{
                            mKeyPoints[mMappingTableRight[1]],
                            mKeyPoints[mMappingTableRight[3]],
                            mKeyPoints[mMappingTableRight[4]],
                            mKeyPoints[mMappingTableRight[5]],
                            mKeyPoints[mMappingTableRight[7]]
                    };
                    PointF[] lowerKeyPoints = new PointF[]{
                            mKeyPoints[mMappingTableRight[1]],
                            mKeyPoints[mMappingTableRight[10]],
                            mKeyPoints[mMappingTableRight[9]],
                            mKeyPoints[mMappingTableRight[8]],
                            mKeyPoints[mMappingTableRight[7]]
                    };
                    updateInterpolator(upperKeyPoints,lowerKeyPoints);
                    PointF pointDisplayRight = computeOrthogonalProjection(mKeyPoints[mMappingTableRight[1]],mKeyPoints[mMappingTableRight[7]],mKeyPoints[mMappingTableRight[6]]);
                    mMap.put(EYE_POINT_RIGHT_OUTER_EYEBROW_PROJECTION, pointDisplayRight);

                    PointF pointOutNoseRight = computeOrthogonalProjection(mKeyPoints[mMappingTableRight[6]],pointDisplayRight,mKeyPoints[mMappingTableRight[11]]);
                    mMap.put(EYE_POINT_RIGHT_2ND_NOSE_PROJECTION, pointOutNoseRight);

                   PointF pointLowerEyeLine = computeInterpolation(mKeyPoints[mMappingTableRight[11]],pointOutNoseRight,1,5);
                    mMap.put(EYE_POINT_RIGHT_LOWER_INTERPOLATE_1, pointLowerEyeLine);

                    PointF pointLowerEyeLine2 = computeInterpolation(mKeyPoints[mMappingTableRight[11]],pointOutNoseRight,2,5);
                    mMap.put(EYE_POINT_RIGHT_LOWER_INTERPOLATE_2, pointLowerEyeLine2);

                    PointF pointLowerEyeLine3 = computeInterpolation(mKeyPoints[mMappingTableRight[11]],pointOutNoseRight,3,5);
                    mMap.put(EYE_POINT_RIGHT_LOWER_INTERPOLATE_3, pointLowerEyeLine3);

                    PointF pointLowerEyeLine4 = computeInterpolation(mKeyPoints[mMappingTableRight[11]],pointOutNoseRight,4,5);
                    mMap.put(EYE_POINT_RIGHT_LOWER_INTERPOLATE_4, pointLowerEyeLine4);


                    PointF pointEyebrow = computeInterpolation(mKeyPoints[mMappingTableRight[2]],mKeyPoints[mMappingTableRight[6]],1,5);
                    mMap.put(EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_1, pointEyebrow);

                    PointF pointEyebrow2 = computeInterpolation(mKeyPoints[mMappingTableRight[2]],mKeyPoints[mMappingTableRight[6]],2,5);
                    mMap.put(EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_2, pointEyebrow2);

                    PointF pointEyebrow3 = computeInterpolation(mKeyPoints[mMappingTableRight[2]],mKeyPoints[mMappingTableRight[6]],3,5);
                    mMap.put(EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_3, pointEyebrow3);

                    PointF pointEyebrow4 = computeInterpolation(mKeyPoints[mMappingTableRight[2]],mKeyPoints[mMappingTableRight[6]],4,5);
                    mMap.put(EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_4, pointEyebrow4);

                    PointF pointUpperEye = mUpperSplineInterpolator.interpolate(0, 0.5f);
                    mMap.put(EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_1, pointUpperEye);

                    PointF pointUpperEye2 = mUpperSplineInterpolator.interpolate(1, 0.5f);
                    mMap.put(EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_2, pointUpperEye2);

                    PointF pointUpperEye3 = mUpperSplineInterpolator.interpolate(2, 0.5f);
                    mMap.put(EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_3, pointUpperEye3);

                    PointF pointUpperEye4 = mUpperSplineInterpolator.interpolate(3, 0.5f);
                    mMap.put(EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_4, pointUpperEye4);

                    PointF pointLowerEye = mLowerSplineInterpolator.interpolate(0,2, 0.25f);
                    mMap.put(EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_1, pointLowerEye);

                    PointF pointLowerEye70 = mLowerSplineInterpolator.interpolate(0,2, 0.5f);
                    mMap.put(EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_PRECIS_67, pointLowerEye70);

                    PointF pointLowerEye2 = mLowerSplineInterpolator.interpolate(0,2, 0.75f);
                    mMap.put(EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_2, pointLowerEye2);

                    PointF pointLowerEye3 = mLowerSplineInterpolator.interpolate(2, 0.5f);
                    mMap.put(EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_3, pointLowerEye3);

                    PointF pointLowerEye4 = mLowerSplineInterpolator.interpolate(3, 0.5f);
                    mMap.put(EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_4, pointLowerEye4);
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Creates each interpolator on the first call and reuses it afterwards; update reallocates
         * its arrays either way.
         */
        private void updateInterpolator(PointF[] upperKeyPoints, PointF[] lowerKeyPoints) {
            if (mUpperSplineInterpolator == null) {
                mUpperSplineInterpolator = new SplineInterpolator(upperKeyPoints);
            } else {
                mUpperSplineInterpolator.update(upperKeyPoints);
            }

            if (mLowerSplineInterpolator == null) {
                mLowerSplineInterpolator = new SplineInterpolator(lowerKeyPoints);
            } else {
                mLowerSplineInterpolator.update(lowerKeyPoints);
            }
        }

        // Maps a key point into the centered display area when image and display aspect ratios differ
        public PointF convert(int index) {
            PointF originalConvertedPoint;
            // Strictly greater: ids above the start come from mMap, which returns null for an id
            // not computed for the current side. All other ids index the stored key points.
            if(index> CUSTOM_EYE_POINT_START){
                originalConvertedPoint = mMap.get(index);
            }else{
                originalConvertedPoint = mKeyPoints[index];
            }
            // Exact float comparison. With equal ratios, the stored point object itself is
            // returned rather than a new one.
            if (mImageRatio != mDisplayRatio) {
                if (mImageRatio < mDisplayRatio) {
                    // Image narrower than display: x is scaled by the ratio quotient and shifted
                    // to the centre, while y is kept. With image ratio 0.75 and display ratio 1,
                    // the scale is 0.75 and the offset is 0.125 * mWidth. So x from 0 to mWidth
                    // lands between 0.125 and 0.875 of mWidth.
                    float widthOffsetX = (0.5f - mImageRatio * 0.5f / mDisplayRatio) * mWidth;
                    float newWidth = originalConvertedPoint.x * mImageRatio / mDisplayRatio + widthOffsetX;
                    float newHeight = originalConvertedPoint.y;
                    originalConvertedPoint = new PointF(newWidth, newHeight);

                } else {
                    // Image wider than display: y gets the same treatment. With image ratio 2 and
                    // display ratio 1, the scale is 0.5 and the offset is 0.25 * mHeight. So y
                    // from 0 to mHeight lands between 0.25 and 0.75 of mHeight.
                    float heightOffsetX = (0.5f - mDisplayRatio * 0.5f / mImageRatio) * mHeight;
                    float newHeight = originalConvertedPoint.y * mDisplayRatio / mImageRatio + heightOffsetX;
                    float newWidth = originalConvertedPoint.x;
                    originalConvertedPoint = new PointF(newWidth, newHeight);
                }
            }
            return originalConvertedPoint;

        }

        /**
         * Projects point onto the line through pointEne and pointEn. A vertical line, or one with
         * a zero slope, takes its own branch, because -1/slope and slope - perpendicularSlope
         * below would otherwise divide by zero or infinity.
         */
        private PointF computeOrthogonalProjection(PointF pointEne,PointF pointEn,PointF point) {
            float slope;
            if(pointEn.x - pointEne.x != 0){
                slope = (pointEn.y - pointEne.y) / (pointEn.x - pointEne.x);
            }else {
                // A zero dx, including two coinciding points, is treated as a vertical line.
                slope = Float.POSITIVE_INFINITY;
            }
            // A horizontal line keeps point's x and takes the line's y, and a vertical one keeps
            // point's y and takes the line's x. For the vertical line through (3, 0) and (3, 5),
            // the point (7, 2) goes to (3, 2).
            if(slope == 0.0f){
                return new PointF(point.x,pointEne.y);
            }else if(slope == Float.POSITIVE_INFINITY){
                return new PointF(pointEne.x,point.y);
            }else{
                float perpendicularSlope = -1/slope;

                // Where the two lines meet: set y = slope * (x - pointEne.x) + pointEne.y equal to
                // y = perpendicularSlope * (x - point.x) + point.y and solve for x. For the line
                // through (0, 0) and (2, 2) and the point (0, 2), slopes 1 and -1 give x = 2 / 2 =
                // 1 and y = 1.
                float pointX = (pointEne.x*slope-point.x*perpendicularSlope-pointEne.y+point.y)/(slope-perpendicularSlope);
                float pointY = (pointX-pointEne.x)*slope + pointEne.y;
                return new PointF(pointX,pointY);
            }
        }

        /**
         * Point ranki / rankj of the way from pointEn to pointOut. The float parameters make 2 / 5
         * equal 0.4 and not 0, so from (0, 0) toward (100, 50) it gives (40, 20). rankj must be
         * nonzero.
         */
        private PointF computeInterpolation(PointF pointEn,PointF pointOut,float ranki,float rankj){
            float pointX = pointEn.x + (pointOut.x - pointEn.x) * (ranki / rankj);
            float pointY = pointEn.y + (pointOut.y - pointEn.y) * (ranki / rankj);
            return new PointF(pointX,pointY);
        }
    }

    /**
     * Piecewise cubic Hermite curve through the given points, with each point's tangent taken from
     * its two neighbours. A span is evaluated as y over x, or as x over y when a tangent slope at
     * its start exceeds TANGENT_BOUNDARY.
     */
    public final class SplineInterpolator {

        /**
         * dy/dx magnitude above which a span uses y as its linear coordinate.
         */
        private static final float TANGENT_BOUNDARY = 1;

        /**
         * The n given points sit at indices 1 to n, padded with one reflected point at each end.
         * mMx[i] and mMy[i] are the dy/dx and dx/dy tangents at given point i.
         */
        private PointF[] mPoints;
        private float[] mMx;
        private float[] mMy;

        public SplineInterpolator(PointF[] points) {
            update(points);
        }

        /**
         * A null or empty array returns early and leaves the previous curve in place, so an
         * interpolator created that way has no points and interpolate returns null. At least two
         * points are needed, since both reflected ends read a neighbour.
         */
        public void update(PointF[] points) {
            if (points == null || points.length == 0) {
                return;
            }
            mPoints = new PointF[points.length + 2];
            mMx = new float[points.length];
            mMy = new float[points.length];

            // The reflected start lies as far before point 0 as point 1 lies after it: points (0,
            // 0) and (10, 5) give (-10, -5). The end is built the same way from the last two
            // points.
            mPoints[0] = new PointF(points[0].x * 2 - points[1].x, points[0].y * 2 - points[1].y);
            System.arraycopy(points, 0, mPoints, 1, points.length);
            mPoints[mPoints.length - 1] = new PointF(
                    points[points.length - 1].x * 2 - points[points.length - 2].x,
                    points[points.length - 1].y * 2 - points[points.length - 2].y
            );

            // Central differences over each point's neighbours, padded ones included. Continuing
            // the example, mMx[0] = (5 - (-5)) / (10 - (-10)) = 0.5 and mMy[0] = 20 / 10 = 2.
            for (int i = 0; i < points.length; i++) {
                float dx = mPoints[i + 2].x - mPoints[i].x;
                float dy = mPoints[i + 2].y - mPoints[i].y;
                // A zero denominator stores positive infinity. An infinite mMx fails the magnitude
                // test in interpolate and sends that span to the x-over-y branch.
                mMx[i] = dx == 0 ? Float.POSITIVE_INFINITY : (mPoints[i + 2].y - mPoints[i].y) / dx;
                mMy[i] = dy == 0 ? Float.POSITIVE_INFINITY : (mPoints[i + 2].x - mPoints[i].x) / dy;
            }
        }

        /**
         * Span from a given point to the next one.
         */
        public PointF interpolate(int fromIndex, float dt) {
            return interpolate(fromIndex, fromIndex + 1, dt);
        }

        /**
         * from and to are indices of given points, 0 to n - 1. dt 0 returns point from and dt 1
         * returns point to, because the Hermite weights are 1 and 0 at the ends.
         */
        public PointF interpolate(int from, int to, float dt) {
            if (mPoints == null || mPoints.length == 0) {
                return null;
            }

            // The +1 skips the reflected start point.
            PointF p1 = mPoints[from + 1];
            PointF p2 = mPoints[to + 1];

            // The test reads the tangents at from and from + 1, even when to is further along.
            if (Math.abs(mMx[from]) > TANGENT_BOUNDARY || Math.abs(mMx[from + 1]) > TANGENT_BOUNDARY) {//排除曲线斜率垂直
                // y moves linearly, and x follows a cubic Hermite in y, with mMy tangents scaled
                // by dy.
                float dy = p2.y - p1.y;
                float y = p1.y + dy * dt;
                float x = (p1.x * (1 + 2 * dt) + mMy[from] * dy * dt) * (1 - dt) * (1 - dt)
                        + (p2.x * (3 - 2 * dt) + dy * mMy[to] * (-1 + dt)) * dt * dt;
                return new PointF(x, y);
            }else {
                // Flat case: x moves linearly and y uses the Hermite weights (1 + 2t)(1 - t)^2,
                // t(1 - t)^2, t^2(3 - 2t) and t^2(t - 1). With p1 (0, 0), p2 (10, 0), tangents 0.5
                // and -0.5 and dt 0.5, x is 5 and y = 2.5 * 0.25 + 2.5 * 0.25 = 1.25.
                float dx = p2.x - p1.x;
                float x = p1.x + dx * dt;
                float y = (p1.y * (1 + 2 * dt) + mMx[from] * dx * dt) * (1 - dt) * (1 - dt)
                        + (p2.y * (3 - 2 * dt) + dx * mMx[to] * (-1 + dt)) * dt * dt;
                return new PointF(x, y);
            }
        }

    }

}
