/*
 * Warps a camera frame around facial landmarks on the GPU by moving each fragment's texture
 * lookup, for up to four faces. For each face the shader handles four contour pairs, pulling each
 * pair twice (left point against right, then right against left), and then one jaw pair. Each
 * step's output position feeds the next step. The Java side keeps flat per-face arrays indexed
 * face × 4 + point, writes into them and queues uniform uploads. setFaceLiquifyList turns
 * FaceLiquify entries into radii, strengths, directions and offsets scaled from per-face base
 * radii, and setFaceDegree adds rotation and portrait scaling. Base radii, face count and aspect
 * ratio must be set before the values derived from them.
 */
package jp.co.cyberagent.android.gpuimage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.face.FaceLiquify;

/**
 * Every per-face array follows one layout: values for face f and contour point p sit at f × 4 + p,
 * contour coordinates at twice that as an x, y pair, jaw values at f, and jaw coordinates at 2f
 * and 2f + 1. Setters that upload change the field first and then queue an upload of the whole
 * array rather than one element.
 */
public class GPUImageEffectFaceFilter extends GPUImageFilter {
    /**
     * The jaw input is two points, so setJawPoints accepts exactly four floats: upper x, y, then
     * lower x, y.
     */
    public static final int MAX_JAW_POINTS_COUNT = 2;
    /**
     * Must equal the shader's own MAX_DETECTED_FACE_COUNT, which sizes its uniform arrays; main()
     * also has one hard-coded block per face, four in all.
     */
    public static final int MAX_DETECTED_FACE_COUNT = 4;
    /**
     * Must equal the shader's MAX_CONTOUR_POINT_COUNT, because it sets the stride of every
     * per-face array here; for example, face 2, point 1 is element 9, and its coordinates are
     * elements 18 and 19.
     */
    public static final int MAX_CONTOUR_POINT_COUNT = 4;

    /**
     * warpPositionToUse moves the lookup only when the fragment lies strictly within radius of
     * point A plus its offset, after both x values are mapped by x / aspectRatio + 0.5 − 0.5 ×
     * aspectRatio. There it computes dist = R² − r² and alpha = (dist / (dist + (r − delta)²))²,
     * then subtracts alpha × delta along the unit vector A→B (way 0) or B→A (any other way). For
     * example, R 0.1, delta 0.01 and r 0.05 give dist 0.0075, alpha (0.0075 / 0.0091)² ≈ 0.68, and
     * a shift of about 0.0068. A zero radius never passes r < radius, so the all-zero defaults
     * leave the image unchanged.
     */
    public static final String EFFECT_FACE_SHADER = "" +
            "precision highp float;\n" +
            "\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "\n" +
            "uniform highp float aspectRatio;\n" +
            "const int MAX_CONTOUR_POINT_COUNT = 4;\n" +
            "const int MAX_DETECTED_FACE_COUNT = 4;\n" +
            "uniform int faceCount;\n" +
            "uniform int arraySize;\n" +
            "uniform highp float radius[MAX_DETECTED_FACE_COUNT * MAX_CONTOUR_POINT_COUNT];\n" +
            "uniform float leftContourPoints[MAX_CONTOUR_POINT_COUNT * 2 * MAX_DETECTED_FACE_COUNT];\n" +
            "uniform float rightContourPoints[MAX_CONTOUR_POINT_COUNT * 2 * MAX_DETECTED_FACE_COUNT];\n" +
            "uniform float deltaArray[MAX_CONTOUR_POINT_COUNT * MAX_DETECTED_FACE_COUNT];\n" +
            "uniform int effectFaceHorizontalInPositiveWay[MAX_DETECTED_FACE_COUNT * MAX_CONTOUR_POINT_COUNT];\n" +
            "\n" +
            "const int BASE_CONTOUR_VERTICAL_FACE_POINT_COUNT = 2;\n" +
            "const int MAX_CONTOUR_VERTICAL_FACE_POINT_COUNT = 3;\n" +
            "uniform highp float radiusForEffectFaceVertical[MAX_DETECTED_FACE_COUNT];\n" +
            "uniform float EffectFaceVerticalLowerPoint[MAX_DETECTED_FACE_COUNT * 2];\n" +
            "uniform float EffectFaceVerticalUpperPoint[MAX_DETECTED_FACE_COUNT * 2];\n" +
            "uniform float deltaForEffectFaceVertical[MAX_DETECTED_FACE_COUNT];\n" +
            "uniform int effectFaceVerticalInPositiveWay[MAX_DETECTED_FACE_COUNT];\n" +
            "uniform float horizontalLeftOffset[MAX_CONTOUR_POINT_COUNT * MAX_DETECTED_FACE_COUNT];\n" +
            "uniform float horizontalRightOffset[MAX_CONTOUR_POINT_COUNT * MAX_DETECTED_FACE_COUNT];\n" +
            "uniform float verticalLeftOffset[MAX_CONTOUR_POINT_COUNT * MAX_DETECTED_FACE_COUNT];\n" +
            "uniform float verticalRightOffset[MAX_CONTOUR_POINT_COUNT * MAX_DETECTED_FACE_COUNT];\n" +
            "uniform float horizontalJawOffset[MAX_DETECTED_FACE_COUNT];\n" +
            "uniform float verticalJawOffset[MAX_DETECTED_FACE_COUNT];\n" +
            "uniform float rotationDegree[MAX_DETECTED_FACE_COUNT];\n" +
            "vec2 rotate(int index, vec2 v) {\n" +
            "    float r = radians(-rotationDegree[index]);\n" +
            "    float s = sin(r);\n" +
            "    float c = cos(r);\n" +
            "    mat2 m = mat2(c, -s, s, c);\n" +
            "    return m * v;\n" +
            "}\n" +
            "\n" +
            "highp vec2 warpPositionToUse(vec2 currentPoint, " +
            "                            vec2 contourPointA, " +
            "                            vec2 contourPointB, " +
            "                            float radius, " +
            "                            float delta, " +
            "                            float aspectRatio, " +
            "                            int way, " +
            "                            vec2 offset)\n" +
            "{\n" +
            "    vec2 positionToUse = currentPoint;\n" +
            "\n" +
            "    vec2 currentPointToUse = vec2(currentPoint.x /aspectRatio + 0.5 - 0.5 * aspectRatio , currentPoint.y); //利用aspectRatio, 取得y\n" +
            "    vec2 contourPointAToUse = vec2(contourPointA.x /aspectRatio + 0.5 - 0.5 * aspectRatio + offset.y, contourPointA.y + offset.x); //利用aspectRatio, 取得y\n" +
            "\n" +
            "    float r = distance(currentPointToUse, contourPointAToUse); //目前pixel點 與 臉部作用特徵點 的距離\n" +
            "\n" +
            "    if(r < radius) //如果距離的範圍在作用圓半徑內\n" +
            "    {\n" +
            "        vec2 dir; //作用的方向 ex : 瘦臉 or 寬臉\n" +
            "        if (way == 0) {\n" +
            "           dir = normalize(contourPointB - contourPointA); //作用的方向 ex : 瘦臉 or 寬臉\n" +
            "        } else {\n" +
            "           dir = normalize(contourPointA - contourPointB); //作用的方向 ex : 瘦臉 or 寬臉\n" +
            "        }\n" +
            "           float dist = radius * radius - r * r; //\n" +
            "           float alpha = dist / (dist + (r-delta) * (r-delta));\n" +
            "           alpha =  alpha * alpha;\n" +
            "           positionToUse = positionToUse - alpha * delta * dir;\n" +
            "           //positionToUse = vec2(0,0);\n" +
            "\n" +
            "    }\n" +
            "\n" +
            "    //if(r < radius && r > radius * 0.9)\n" +
            "    //{\n" +
            "    //    positionToUse = vec2(0,0);\n" +
            "    //}\n" +
            "    //if(r < radius * 0.15 && r > radius * 0.1)\n" +
            "    //{\n" +
            "    //   positionToUse = vec2(0,0);\n" +
            "    //}\n" +
            "    return positionToUse;\n" +
            "\n" +
            "}\n" +
            "void main()\n" +
            "{\n" +
            "    vec2 positionToUse = textureCoordinate;\n" +
            "    vec2 p, pa, pb, offset;\n" +
            "    float r, d;\n" +
            "    int w, index;\n" +
            "\n" +
            "      if (faceCount >= 1) {\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(leftContourPoints[0], leftContourPoints[1]);\n" +
            "            pb = vec2(rightContourPoints[0], rightContourPoints[1]);\n" +
            "            r = radius[0];\n" +
            "            d =  deltaArray[0];\n" +
            "            w = effectFaceHorizontalInPositiveWay[0];\n" +
            "            offset = vec2(horizontalLeftOffset[0], verticalLeftOffset[0]);\n" +
            "            offset = rotate(0, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(rightContourPoints[0], rightContourPoints[1]);\n" +
            "            pb = vec2(leftContourPoints[0], leftContourPoints[1]);\n" +
            "            offset = vec2(horizontalRightOffset[0], verticalRightOffset[0]);\n" +
            "            offset = rotate(0, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(leftContourPoints[2], leftContourPoints[3]);\n" +
            "            pb = vec2(rightContourPoints[2], rightContourPoints[3]);\n" +
            "            r = radius[1];\n" +
            "            d =  deltaArray[1];\n" +
            "            w = effectFaceHorizontalInPositiveWay[1];\n" +
            "            offset = vec2(horizontalLeftOffset[1], verticalLeftOffset[1]);\n" +
            "            offset = rotate(0, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(rightContourPoints[2], rightContourPoints[3]);\n" +
            "            pb = vec2(leftContourPoints[2], leftContourPoints[3]);\n" +
            "            offset = vec2(horizontalRightOffset[1], verticalRightOffset[1]);\n" +
            "            offset = rotate(0, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(leftContourPoints[4], leftContourPoints[5]);\n" +
            "            pb = vec2(rightContourPoints[4], rightContourPoints[5]);\n" +
            "            r = radius[2];\n" +
            "            d =  deltaArray[2];\n" +
            "            w = effectFaceHorizontalInPositiveWay[2];\n" +
            "            offset = vec2(horizontalLeftOffset[2], verticalLeftOffset[2]);\n" +
            "            offset = rotate(0, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(rightContourPoints[4], rightContourPoints[5]);\n" +
            "            pb = vec2(leftContourPoints[4], leftContourPoints[5]);\n" +
            "            offset = vec2(horizontalRightOffset[2], verticalRightOffset[2]);\n" +
            "            offset = rotate(0, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(leftContourPoints[6], leftContourPoints[7]);\n" +
            "            pb = vec2(rightContourPoints[6], rightContourPoints[7]);\n" +
            "            r = radius[3];\n" +
            "            d =  deltaArray[3];\n" +
            "            w = effectFaceHorizontalInPositiveWay[3];\n" +
            "            offset = vec2(horizontalLeftOffset[3], verticalLeftOffset[3]);\n" +
            "            offset = rotate(0, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(rightContourPoints[6], rightContourPoints[7]);\n" +
            "            pb = vec2(leftContourPoints[6], leftContourPoints[7]);\n" +
            "            offset = vec2(horizontalRightOffset[3], verticalRightOffset[3]);\n" +
            "            offset = rotate(0, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "        p = positionToUse;\n" +
            "        pa = vec2(EffectFaceVerticalLowerPoint[0], EffectFaceVerticalLowerPoint[1]);\n" +
            "        pb = vec2(EffectFaceVerticalUpperPoint[0], EffectFaceVerticalUpperPoint[1]);\n" +
            "        r = radiusForEffectFaceVertical[0];\n" +
            "        d = deltaForEffectFaceVertical[0];\n" +
            "        w = effectFaceVerticalInPositiveWay[0];\n" +
            "        offset = vec2(horizontalJawOffset[0], verticalJawOffset[0]);\n" +
            "        offset = rotate(0, offset);\n" +
            "        positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "    }\n" +
            "    if (faceCount >= 2) {\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(leftContourPoints[8], leftContourPoints[9]);\n" +
            "            pb = vec2(rightContourPoints[8], rightContourPoints[9]);\n" +
            "            r = radius[4];\n" +
            "            d =  deltaArray[4];\n" +
            "            w = effectFaceHorizontalInPositiveWay[4];\n" +
            "            offset = vec2(horizontalLeftOffset[4], verticalLeftOffset[4]);\n" +
            "            offset = rotate(1, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(rightContourPoints[8], rightContourPoints[9]);\n" +
            "            pb = vec2(leftContourPoints[8], leftContourPoints[9]);\n" +
            "            offset = vec2(horizontalRightOffset[4], verticalRightOffset[4]);\n" +
            "            offset = rotate(1, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(leftContourPoints[10], leftContourPoints[11]);\n" +
            "            pb = vec2(rightContourPoints[10], rightContourPoints[11]);\n" +
            "            r = radius[5];\n" +
            "            d =  deltaArray[5];\n" +
            "            w = effectFaceHorizontalInPositiveWay[5];\n" +
            "            offset = vec2(horizontalLeftOffset[5], verticalLeftOffset[5]);\n" +
            "            offset = rotate(1, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(rightContourPoints[10], rightContourPoints[11]);\n" +
            "            pb = vec2(leftContourPoints[10], leftContourPoints[11]);\n" +
            "            offset = vec2(horizontalRightOffset[5], verticalRightOffset[5]);\n" +
            "            offset = rotate(1, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(leftContourPoints[12], leftContourPoints[13]);\n" +
            "            pb = vec2(rightContourPoints[12], rightContourPoints[13]);\n" +
            "            r = radius[6];\n" +
            "            d =  deltaArray[6];\n" +
            "            w = effectFaceHorizontalInPositiveWay[6];\n" +
            "            offset = vec2(horizontalLeftOffset[6], verticalLeftOffset[6]);\n" +
            "            offset = rotate(1, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(rightContourPoints[12], rightContourPoints[13]);\n" +
            "            pb = vec2(leftContourPoints[12], leftContourPoints[13]);\n" +
            "            offset = vec2(horizontalRightOffset[6], verticalRightOffset[6]);\n" +
            "            offset = rotate(1, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(leftContourPoints[14], leftContourPoints[15]);\n" +
            "            pb = vec2(rightContourPoints[14], rightContourPoints[15]);\n" +
            "            r = radius[7];\n" +
            "            d =  deltaArray[7];\n" +
            "            w = effectFaceHorizontalInPositiveWay[7];\n" +
            "            offset = vec2(horizontalLeftOffset[7], verticalLeftOffset[7]);\n" +
            "            offset = rotate(1, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(rightContourPoints[14], rightContourPoints[15]);\n" +
            "            pb = vec2(leftContourPoints[14], leftContourPoints[15]);\n" +
            "            offset = vec2(horizontalRightOffset[7], verticalRightOffset[7]);\n" +
            "            offset = rotate(1, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "        p = positionToUse;\n" +
            "        pa = vec2(EffectFaceVerticalLowerPoint[2], EffectFaceVerticalLowerPoint[3]);\n" +
            "        pb = vec2(EffectFaceVerticalUpperPoint[2], EffectFaceVerticalUpperPoint[3]);\n" +
            "        r = radiusForEffectFaceVertical[1];\n" +
            "        d = deltaForEffectFaceVertical[1];\n" +
            "        w = effectFaceVerticalInPositiveWay[1];\n" +
            "        offset = vec2(horizontalJawOffset[1], verticalJawOffset[1]);\n" +
            "        offset = rotate(1, offset);\n" +
            "        positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "    }\n" +
            "    if (faceCount >= 3) {\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(leftContourPoints[16], leftContourPoints[17]);\n" +
            "            pb = vec2(rightContourPoints[16], rightContourPoints[17]);\n" +
            "            r = radius[8];\n" +
            "            d =  deltaArray[8];\n" +
            "            w = effectFaceHorizontalInPositiveWay[8];\n" +
            "            offset = vec2(horizontalLeftOffset[8], verticalLeftOffset[8]);\n" +
            "            offset = rotate(2, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(rightContourPoints[16], rightContourPoints[17]);\n" +
            "            pb = vec2(leftContourPoints[16], leftContourPoints[17]);\n" +
            "            offset = vec2(horizontalRightOffset[8], verticalRightOffset[8]);\n" +
            "            offset = rotate(2, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(leftContourPoints[18], leftContourPoints[19]);\n" +
            "            pb = vec2(rightContourPoints[18], rightContourPoints[19]);\n" +
            "            r = radius[9];\n" +
            "            d =  deltaArray[9];\n" +
            "            w = effectFaceHorizontalInPositiveWay[9];\n" +
            "            offset = vec2(horizontalLeftOffset[9], verticalLeftOffset[9]);\n" +
            "            offset = rotate(2, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(rightContourPoints[18], rightContourPoints[19]);\n" +
            "            pb = vec2(leftContourPoints[18], leftContourPoints[19]);\n" +
            "            offset = vec2(horizontalRightOffset[9], verticalRightOffset[9]);\n" +
            "            offset = rotate(2, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(leftContourPoints[20], leftContourPoints[21]);\n" +
            "            pb = vec2(rightContourPoints[20], rightContourPoints[21]);\n" +
            "            r = radius[10];\n" +
            "            d =  deltaArray[10];\n" +
            "            w = effectFaceHorizontalInPositiveWay[10];\n" +
            "            offset = vec2(horizontalLeftOffset[10], verticalLeftOffset[10]);\n" +
            "            offset = rotate(2, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(rightContourPoints[20], rightContourPoints[21]);\n" +
            "            pb = vec2(leftContourPoints[20], leftContourPoints[21]);\n" +
            "            offset = vec2(horizontalRightOffset[10], verticalRightOffset[10]);\n" +
            "            offset = rotate(2, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(leftContourPoints[22], leftContourPoints[23]);\n" +
            "            pb = vec2(rightContourPoints[22], rightContourPoints[23]);\n" +
            "            r = radius[11];\n" +
            "            d =  deltaArray[11];\n" +
            "            w = effectFaceHorizontalInPositiveWay[11];\n" +
            "            offset = vec2(horizontalLeftOffset[11], verticalLeftOffset[11]);\n" +
            "            offset = rotate(2, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(rightContourPoints[22], rightContourPoints[23]);\n" +
            "            pb = vec2(leftContourPoints[22], leftContourPoints[23]);\n" +
            "            offset = vec2(horizontalRightOffset[11], verticalRightOffset[11]);\n" +
            "            offset = rotate(2, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "        p = positionToUse;\n" +
            "        pa = vec2(EffectFaceVerticalLowerPoint[4], EffectFaceVerticalLowerPoint[5]);\n" +
            "        pb = vec2(EffectFaceVerticalUpperPoint[4], EffectFaceVerticalUpperPoint[5]);\n" +
            "        r = radiusForEffectFaceVertical[2];\n" +
            "        d = deltaForEffectFaceVertical[2];\n" +
            "        w = effectFaceVerticalInPositiveWay[2];\n" +
            "        offset = vec2(horizontalJawOffset[2], verticalJawOffset[2]);\n" +
            "        offset = rotate(2, offset);\n" +
            "        positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "    }\n" +
            "    if (faceCount == 4) {\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(leftContourPoints[24], leftContourPoints[25]);\n" +
            "            pb = vec2(rightContourPoints[24], rightContourPoints[25]);\n" +
            "            r = radius[12];\n" +
            "            d =  deltaArray[12];\n" +
            "            w = effectFaceHorizontalInPositiveWay[12];\n" +
            "            offset = vec2(horizontalLeftOffset[12], verticalLeftOffset[12]);\n" +
            "            offset = rotate(3, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(rightContourPoints[24], rightContourPoints[25]);\n" +
            "            pb = vec2(leftContourPoints[24], leftContourPoints[25]);\n" +
            "            offset = vec2(horizontalRightOffset[12], verticalRightOffset[12]);\n" +
            "            offset = rotate(3, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(leftContourPoints[26], leftContourPoints[27]);\n" +
            "            pb = vec2(rightContourPoints[26], rightContourPoints[27]);\n" +
            "            r = radius[13];\n" +
            "            d =  deltaArray[13];\n" +
            "            w = effectFaceHorizontalInPositiveWay[13];\n" +
            "            offset = vec2(horizontalLeftOffset[13], verticalLeftOffset[13]);\n" +
            "            offset = rotate(3, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(rightContourPoints[26], rightContourPoints[27]);\n" +
            "            pb = vec2(leftContourPoints[26], leftContourPoints[27]);\n" +
            "            offset = vec2(horizontalRightOffset[13], verticalRightOffset[13]);\n" +
            "            offset = rotate(3, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(leftContourPoints[28], leftContourPoints[29]);\n" +
            "            pb = vec2(rightContourPoints[28], rightContourPoints[29]);\n" +
            "            r = radius[14];\n" +
            "            d =  deltaArray[14];\n" +
            "            w = effectFaceHorizontalInPositiveWay[14];\n" +
            "            offset = vec2(horizontalLeftOffset[14], verticalLeftOffset[14]);\n" +
            "            offset = rotate(3, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(rightContourPoints[28], rightContourPoints[29]);\n" +
            "            pb = vec2(leftContourPoints[28], leftContourPoints[29]);\n" +
            "            offset = vec2(horizontalRightOffset[14], verticalRightOffset[14]);\n" +
            "            offset = rotate(3, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(leftContourPoints[30], leftContourPoints[31]);\n" +
            "            pb = vec2(rightContourPoints[30], rightContourPoints[31]);\n" +
            "            r = radius[15];\n" +
            "            d =  deltaArray[15];\n" +
            "            w = effectFaceHorizontalInPositiveWay[15];\n" +
            "            offset = vec2(horizontalLeftOffset[15], verticalLeftOffset[15]);\n" +
            "            offset = rotate(3, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(rightContourPoints[30], rightContourPoints[31]);\n" +
            "            pb = vec2(leftContourPoints[30], leftContourPoints[31]);\n" +
            "            offset = vec2(horizontalRightOffset[15], verticalRightOffset[15]);\n" +
            "            offset = rotate(3, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "        p = positionToUse;\n" +
            "        pa = vec2(EffectFaceVerticalLowerPoint[6], EffectFaceVerticalLowerPoint[7]);\n" +
            "        pb = vec2(EffectFaceVerticalUpperPoint[6], EffectFaceVerticalUpperPoint[7]);\n" +
            "        r = radiusForEffectFaceVertical[3];\n" +
            "        d = deltaForEffectFaceVertical[3];\n" +
            "        w = effectFaceVerticalInPositiveWay[3];\n" +
            "        offset = vec2(horizontalJawOffset[3], verticalJawOffset[3]);\n" +
            "        offset = rotate(3, offset);\n" +
            "        positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "    }\n" +
            "\n\n" +
            "    gl_FragColor = texture2D(inputImageTexture, positionToUse);\n" +
            "}\n";

    /**
     * Default jaw direction flags, one per face. In the jaw step A is the lower point and B the
     * upper, so 0 subtracts along lower→upper and any other value along upper→lower. Each instance
     * takes its own copy.
     */
    public static final int[] defaultEffectFaceVerticalInPositiveWay = {0,0,0,0};
    /**
     * Default contour direction flags, indexed face × 4 + point. With flag 0, each pass subtracts
     * along the unit vector from the warped point towards its partner, so the lookup moves away
     * from the partner. Both passes of a pair share one flag, radius and strength, so the left and
     * right warps mirror each other.
     */
    public static final int[] defaultEffectFaceHorizontalInPositiveWayArray = {0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0};

    /**
     * Default contour radii, all zero, so no contour warp runs until radii are set; the no-arg
     * constructor hands out a copy.
     */
    public static final float[] defaultRadiusForHorizontal = {
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f
    };

    /**
     * Default jaw radii per face, all zero, so the jaw step does nothing until a jaw radius is
     * set.
     */
    public static final float[] defaultRadiusForFaceVertical = {
            0.0f,
            0.0f,
            0.0f,
            0.0f
    };

    /**
     * Holds 32 floats: four faces × four points × x, y. The no-arg constructor gives the left and
     * the right contour arrays separate copies of it.
     */
    public static final float[] defaultControlPoints = {
            0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f
    };
    /**
     * Holds the jaw lower point of each face as an x, y pair. The constructor stores this array
     * itself rather than a copy, so its contents are the lower points that setJawPoints writes for
     * every instance.
     */
    public static final float[] defaultEffectFacePoint52 = {
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f
    };
    /**
     * Holds the jaw upper point of each face as an x, y pair. The constructor stores it as it does
     * the lower points, so setJawPoints writes here too.
     */
    public static final float[] defaultEffectFacePoint36 = {
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f
    };

    /**
     * Default contour strengths, indexed face × 4 + point. Zero strength gives alpha × 0, so even
     * a point with a radius stays in place.
     */
    static final float[] defaultDeltaArrayForFaceHorizontal = {
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f
    };
    /**
     * Default jaw strength per face, all zero.
     */
    static final float[] defaultDeltaForFaceVertical = {
            0.0f,
            0.0f,
            0.0f,
            0.0f
    };

    private static final String TAG = GPUImageEffectFaceFilter.class.getSimpleName();
    private static float FACESIZE_FACTOR_RADIUS_FOR_HORIZONTAL_MIN = 0.03f;
    private static float FACESIZE_FACTOR_RADIUS_FOR_HORIZONTAL_MAX = 0.15f;
    private static float FACESIZE_FACTOR_RADIUS_FOR_VERTICAL_MIN = 0.1f;
    private static float FACESIZE_FACTOR_RADIUS_FOR_VERTICAL_MAX = 0.3f;
    /**
     * Offset defaults for the four contour offset fields. Each instance copies them, and
     * setOffsetHorizontal and setOffsetVertical overwrite the copies one face and point at a time.
     */
    private static float[] defaultHorizontalLeftOffset = {
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f
    };
    private static float[] defaultHorizontalRightOffset = {
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f
    };
    private static float[] defaultVerticalLeftOffset = {
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f
    };
    private static float[] defaultVerticalRightOffset = {
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f
    };
    /**
     * Per-face jaw offset and rotation defaults. Each instance copies them, so the later jaw and
     * rotation setters never write into these arrays.
     */
    private static float[] defaultHorizontalJawOffset = {0.0f, 0.0f, 0.0f, 0.0f};
    private static float[] defaultVerticalJawOffset = {0.0f, 0.0f, 0.0f, 0.0f};
    private static float[] defaultRotationDegree = {0.0f, 0.0f, 0.0f, 0.0f};
    public static float[] defaultLeftContourPoints = {
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f,

            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f
    };

    public static float[] defaultRightContourPoints = {
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f,

            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f
    };

    /**
     * Output height divided by width, for example 1920 / 1080 ≈ 1.78. The shader uses it to map x
     * coordinates, and setFaceDegree uses it to scale strengths. It stays 0 until the first output
     * size change.
     */
    private float mAspectRatio;
    /**
     * Effective contour radii in texture units, indexed face × 4 + point. The array passed to the
     * constructor is kept by reference, so the caller's array changes along with it.
     */
    private float[] mRadiusForEffectFaceHorizontal;
    /**
     * Effective jaw radius per face, kept by reference from the constructor like the contour
     * radii.
     */
    private float[] mRadiusForEffectFaceVertical;
    /**
     * Per-point unit radii used by radius ratios. In setFaceLiquifyList, only the element for
     * point 0 of each face scales that face's strengths and offsets.
     */
    private float[] mBaseRadiusForEffectFaceHorizontal;
    /**
     * Per-face jaw unit radius used by the jaw ratio, strength and offsets; it stays zero until
     * setBaseRadiusForFaceVertical is called.
     */
    private float[] mBaseRadiusForEffectFaceVertical = {
            0.0f, 0.0f, 0.0f, 0.0f
    };
    /**
     * Contour strengths as uploaded, which setFaceDegree may have divided by the aspect ratio. The
     * caller's array is kept by reference.
     */
    private float[] mDeltaArrayForEffectFaceHorizontal;
    /**
     * Jaw strength per face as uploaded, which setFaceDegree may have multiplied for portrait;
     * kept by reference from the constructor.
     */
    private float[] mDeltaForEffectFaceVertical;
    /**
     * The strengths as given or set, before setFaceDegree scales them for a portrait face. Each
     * call scales from these, so repeated calls do not compound.
     */
    private float[] mDeltaAsSetForFaceHorizontal;
    private float[] mDeltaAsSetForFaceVertical;

    /**
     * Uploaded to the shader's arraySize uniform and used as the inner loop bound in
     * savefaceResult. It starts at the contour point count.
     */
    private int mArraySize;
    /**
     * The shader runs its face blocks cumulatively: face 0 when faceCount ≥ 1, face 1 when ≥ 2,
     * face 2 when ≥ 3, and face 3 only when it equals 4. A count of 0 or less therefore warps
     * nothing. The count also bounds the face loop in setFaceLiquifyList.
     */
    private int mFaceCount;

    /**
     * The x, y pair of each face's left contour points, 32 floats, kept by reference from the
     * constructor. The shader reads point k at elements 2k and 2k + 1.
     */
    private float[] mLeftContourPoints;
    /**
     * The x, y pair of each face's right contour points, with the same layout and ownership as the
     * left ones.
     */
    private float[] mRightContourPoints;
    /**
     * The shader pairs each horizontal offset with the vertical offset of the same side and index
     * to form one vector. It rotates that vector by the face's degree and uses it to shift the
     * centre of that side's warp circle.
     */
    private float[] mHorizontalLeftOffset;
    private float[] mHorizontalRightOffset;
    private float[] mVerticalLeftOffset;
    private float[] mVerticalRightOffset;
    /**
     * Per-face jaw offsets. They are rotated and applied like the contour offsets, but to the jaw
     * circle centred on the lower point.
     */
    private float[] mHorizontalJawOffset;
    private float[] mVerticalJawOffset;
    /**
     * Degrees per face. The shader's rotate() turns each offset by this angle counterclockwise,
     * because the angle is negated and GLSL's mat2 is column-major; for example, 90° maps offset
     * (1, 0) to (0, 1). The rotated offset's second component is then added to A's mapped x and
     * its first component to A's y.
     */
    private float[] mRotationDegree;
    /**
     * Jaw points as x, y pairs per face. The shader measures distance from the lower point and
     * takes its direction between the lower and upper points.
     */
    private float[] mEffectFaceVerticalLowerPoint;
    private float[] mEffectFaceVerticalUpperPoint;
    /**
     * Direction flags, one int per contour point and one per jaw. A value of 0 and any non-zero
     * value pick opposite directions in the shader.
     */
    private int[] mEffectFaceHorizontalInPositiveWay;
    private int[] mEffectFaceVerticalInPositiveWay;

    /**
     * Uniform locations, filled by onInit from the linked program. glGetUniformLocation returns -1
     * for a name the program does not have, and OpenGL ES ignores uploads to location -1.
     */
    private int mAspectRatioLocation;
    private int mRadiusLocation;
    private int mLeftContourPointsLocation;
    private int mRightContourPointsLocation;
    private int mDeltaArrayLocation;
    private int mFaceCountLocation;
    private int mArraySizeLocation;
    private int mEffectFaceHorizontalInPositiveWayLocation;
    private int mRadiusForEffectFaceVerticalLocation;
    private int mEffectFaceVerticalLowerPointLocation;
    private int mEffectFaceVerticalUpperPointLocation;
    private int mDeltaForEffectFaceVerticalLocation;
    private int mEffectFaceVerticalInPositiveWayLocation;
    private int mHorizontalLeftOffsetLocation;
    private int mHorizontalRightOffsetLocation;
    private int mVerticalLeftOffsetLocation;
    private int mVerticalRightOffsetLocation;
    private int mHorizontalJawOffsetLocation;
    private int mVerticalJawOffsetLocation;
    private int mRotationDegreeLocation;

    /**
     * When both are -1 there is no override; any other pair replaces the output size when the
     * aspect ratio is computed.
     */
    private int mOverrideWidth = -1;
    private int mOverrideHeight = -1;
    private int mAngle;
    private boolean mIsFrontCamera;

    /**
     * Keeps the radius, contour and delta arrays as given, so their lengths become the element
     * counts uploaded: 16 contour radii and deltas, 4 jaw radii and deltas, and 32 contour floats
     * per side. The two delta arrays are also copied as the as-set strengths. Offsets, rotations
     * and direction flags start from fresh zero copies.
     */
    public GPUImageEffectFaceFilter(float[] radius, float[] radiusForEffectFaceVertical, float[] leftContourPoints, float[] rightContourPoints, float[] deltaArray, float[] deltaArrayForEffectFaceVertical) {
        // The base filter's pass-through vertex shader supplies textureCoordinate unchanged, so
        // all warping happens in the fragment shader.
        super(NO_FILTER_VERTEX_SHADER, EFFECT_FACE_SHADER);
        // Starts all zero, so radius ratios set before setBaseRadiusForFaceHorizontal give zero
        // radii.
        mBaseRadiusForEffectFaceHorizontal = new float[MAX_DETECTED_FACE_COUNT * MAX_CONTOUR_POINT_COUNT];
        mArraySize = MAX_CONTOUR_POINT_COUNT;
        mRadiusForEffectFaceHorizontal = radius;
        mRadiusForEffectFaceVertical = radiusForEffectFaceVertical;
        mLeftContourPoints = leftContourPoints;
        mRightContourPoints = rightContourPoints;
        mHorizontalLeftOffset = Arrays.copyOf(defaultHorizontalLeftOffset, defaultHorizontalLeftOffset.length);
        mHorizontalRightOffset = Arrays.copyOf(defaultHorizontalRightOffset, defaultHorizontalRightOffset.length);
        mVerticalLeftOffset = Arrays.copyOf(defaultVerticalLeftOffset, defaultVerticalLeftOffset.length);
        mVerticalRightOffset = Arrays.copyOf(defaultVerticalRightOffset, defaultVerticalRightOffset.length);
        mHorizontalJawOffset = Arrays.copyOf(defaultHorizontalJawOffset, defaultHorizontalJawOffset.length);
        mVerticalJawOffset = Arrays.copyOf(defaultVerticalJawOffset, defaultVerticalJawOffset.length);
        mRotationDegree = Arrays.copyOf(defaultRotationDegree, defaultRotationDegree.length);
        mEffectFaceVerticalLowerPoint = defaultEffectFacePoint52;
        mEffectFaceVerticalUpperPoint = defaultEffectFacePoint36;
        mDeltaArrayForEffectFaceHorizontal = deltaArray;
        mDeltaForEffectFaceVertical = deltaArrayForEffectFaceVertical;
        // These snapshots are taken here so that setFaceDegree has unscaled values even if it runs
        // before any strength setter.
        mDeltaAsSetForFaceHorizontal = Arrays.copyOf(deltaArray, deltaArray.length);
        mDeltaAsSetForFaceVertical = Arrays.copyOf(deltaArrayForEffectFaceVertical, deltaArrayForEffectFaceVertical.length);
        mEffectFaceVerticalInPositiveWay = Arrays.copyOf(defaultEffectFaceVerticalInPositiveWay, defaultEffectFaceVerticalInPositiveWay.length);
        mEffectFaceHorizontalInPositiveWay = Arrays.copyOf(defaultEffectFaceHorizontalInPositiveWayArray, defaultEffectFaceHorizontalInPositiveWayArray.length);
    }

    /**
     * Builds an all-zero filter from fresh copies of the defaults, so these arrays are not shared
     * with other instances; the jaw point arrays are the exception.
     */
    public GPUImageEffectFaceFilter() {
        this(
                Arrays.copyOf(defaultRadiusForHorizontal, defaultRadiusForHorizontal.length),
                Arrays.copyOf(defaultRadiusForFaceVertical, defaultRadiusForFaceVertical.length),
                Arrays.copyOf(defaultControlPoints, defaultControlPoints.length),
                Arrays.copyOf(defaultControlPoints, defaultControlPoints.length),
                Arrays.copyOf(defaultDeltaArrayForFaceHorizontal, defaultDeltaArrayForFaceHorizontal.length),
                Arrays.copyOf(defaultDeltaForFaceVertical, defaultDeltaForFaceVertical.length)
        );
    }

    @Override
    public void onInit() {
        // The base class builds and links the program first, and the uniform lookups below need
        // that program from getProgram().
        super.onInit();
        mRadiusLocation = GLES20.glGetUniformLocation(getProgram(), "radius");
        mAspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
        mLeftContourPointsLocation = GLES20.glGetUniformLocation(getProgram(), "leftContourPoints");
        mRightContourPointsLocation = GLES20.glGetUniformLocation(getProgram(), "rightContourPoints");
        mDeltaArrayLocation = GLES20.glGetUniformLocation(getProgram(), "deltaArray");
        mFaceCountLocation = GLES20.glGetUniformLocation(getProgram(), "faceCount");
        mArraySizeLocation = GLES20.glGetUniformLocation(getProgram(), "arraySize");
        mEffectFaceHorizontalInPositiveWayLocation = GLES20.glGetUniformLocation(getProgram(), "effectFaceHorizontalInPositiveWay");
        mEffectFaceVerticalLowerPointLocation = GLES20.glGetUniformLocation(getProgram(), "EffectFaceVerticalLowerPoint");
        mEffectFaceVerticalUpperPointLocation = GLES20.glGetUniformLocation(getProgram(), "EffectFaceVerticalUpperPoint");
        mRadiusForEffectFaceVerticalLocation = GLES20.glGetUniformLocation(getProgram(), "radiusForEffectFaceVertical");
        mDeltaForEffectFaceVerticalLocation = GLES20.glGetUniformLocation(getProgram(), "deltaForEffectFaceVertical");
        mEffectFaceVerticalInPositiveWayLocation = GLES20.glGetUniformLocation(getProgram(), "effectFaceVerticalInPositiveWay");
        mHorizontalLeftOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "horizontalLeftOffset");
        mHorizontalRightOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "horizontalRightOffset");
        mVerticalLeftOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "verticalLeftOffset");
        mVerticalRightOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "verticalRightOffset");
        mHorizontalJawOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "horizontalJawOffset");
        mVerticalJawOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "verticalJawOffset");
        mRotationDegreeLocation = GLES20.glGetUniformLocation(getProgram(), "rotationDegree");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Runs after onInit and pushes every stored array so the shader starts from the Java
        // state. The uploads are queued and reach OpenGL only when the filter next draws.
        setArraySize(mArraySize);
        // The stored radii are uploaded as they are, once; only the setters scale a ratio by the
        // base.
        setFloatArray(mRadiusLocation, mRadiusForEffectFaceHorizontal);
        setFloatArray(mRadiusForEffectFaceVerticalLocation, mRadiusForEffectFaceVertical);
        // Loops over every face slot, not only the first mFaceCount faces.
        for (int faceIndex = 0; faceIndex < MAX_DETECTED_FACE_COUNT; faceIndex++) {
            // Passing the field itself copies its first eight values, face 0's points, into each
            // face's slot. After init, every slot therefore holds face 0's contour points.
            setLeftContourPoints(faceIndex, mLeftContourPoints);
            setRightContourPoints(faceIndex, mRightContourPoints);
            setFloatArray(mHorizontalLeftOffsetLocation, mHorizontalLeftOffset);
            setFloatArray(mVerticalLeftOffsetLocation, mVerticalLeftOffset);
            setFloatArray(mHorizontalRightOffsetLocation, mHorizontalRightOffset);
            setFloatArray(mVerticalRightOffsetLocation, mVerticalRightOffset);
            setFloatArray(mHorizontalJawOffsetLocation, mHorizontalJawOffset);
            setFloatArray(mVerticalJawOffsetLocation, mVerticalJawOffset);

            // Copying a face's slice of the field onto itself leaves the values unchanged, so the
            // call only queues the upload.
            setDeltaForFaceHorizontal(faceIndex, mDeltaArrayForEffectFaceHorizontal);
            // Writes the same value back, which also resets the face's as-set jaw strength to the
            // current value.
            setDeltaForFaceVertical(faceIndex, mDeltaForEffectFaceVertical[faceIndex]);
            for (int pointIndex = 0; pointIndex < MAX_CONTOUR_POINT_COUNT; pointIndex++) {
                // Rewrites each stored flag and queues a full upload for each one; the values stay
                // the same.
                setEffectFaceHorizontalInPositiveWay(faceIndex, pointIndex, mEffectFaceHorizontalInPositiveWay[faceIndex * MAX_CONTOUR_POINT_COUNT + pointIndex]);
            }
            setEffectFaceVerticalInPositiveWay(faceIndex, mEffectFaceVerticalInPositiveWay[faceIndex]);
        }
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        // Aspect = height / width, so a 1080 × 1920 output gives 1.778. When an override is set,
        // its values are used instead and the real size only reaches the base class. An override
        // takes effect only at the next size change, because setOverrideDimension does not
        // recompute the ratio.
        if (mOverrideWidth == -1 && mOverrideHeight == -1) {
            mAspectRatio = (float) height / width;
            setAspectRatio(mAspectRatio);
        } else {
            mAspectRatio = (float) mOverrideHeight / mOverrideWidth;
            setAspectRatio(mAspectRatio);
        }
        super.onOutputSizeChanged(width, height);
    }

    private void setAspectRatio(float aspectRatio) {
        mAspectRatio = aspectRatio;
        setFloat(mAspectRatioLocation, mAspectRatio);
    }

    /**
     * Only stores the values, and the new ratio applies at the next onOutputSizeChanged. A zero
     * width gives an infinite ratio, or NaN with zero height, because float division does not
     * throw.
     */
    public void setOverrideDimension(int width, int height) {
        mOverrideWidth = width;
        mOverrideHeight = height;
    }

    /**
     * Sets the shader's face count and the face loop bound of setFaceLiquifyList, so call it
     * before that method. Faces at or above the count keep whatever values they had.
     */
    public void setFaceCount(int faceCount) {
        mFaceCount = faceCount;
        setInteger(mFaceCountLocation, mFaceCount);
    }

    public void setArraySize(int arraySize) {
        mArraySize = arraySize;
        setInteger(mArraySizeLocation, mArraySize);
    }

    /**
     * Stores the unit radius for one point without uploading anything; it takes effect through the
     * next setRadiusForFaceHorizontal or setFaceLiquifyList. pointIndex is not checked, so 4 with
     * face 0 lands on face 1, point 0, and any index past 15 throws.
     */
    public void setBaseRadiusForFaceHorizontal(int faceIndex, int pointIndex, float radius) {
        mBaseRadiusForEffectFaceHorizontal[faceIndex * MAX_CONTOUR_POINT_COUNT + pointIndex] = radius;
    }

    /**
     * Stores the jaw unit radius for one face without uploading; the jaw ratio, strength and
     * offsets of later calls are scaled from it.
     */
    public void setBaseRadiusForFaceVertical(int faceIndex, float radiusVertical) {
        mBaseRadiusForEffectFaceVertical[faceIndex] = radiusVertical;
    }

    /**
     * The stored radius is base × ratio, so base 0.12 and ratio 1.5 give 0.18. The ratio is not
     * cumulative, since each call starts again from the base. A ratio applied before the base is
     * set yields 0.
     */
    public void setRadiusForFaceHorizontal(int faceIndex, int pointIndex, float ratio) {
        mRadiusForEffectFaceHorizontal[faceIndex * MAX_CONTOUR_POINT_COUNT + pointIndex]
                = mBaseRadiusForEffectFaceHorizontal[faceIndex * MAX_CONTOUR_POINT_COUNT + pointIndex] * ratio;
        setFloatArray(mRadiusLocation, mRadiusForEffectFaceHorizontal);
    }

    /**
     * The jaw radius is jaw base × ratio, so base 0.2 and ratio 0.5 give 0.1. As with the contour
     * radius, each call starts again from the base.
     */
    public void setRadiusForFaceVertical(int faceIndex, float ratio) {
        mRadiusForEffectFaceVertical[faceIndex]
                = mBaseRadiusForEffectFaceVertical[faceIndex] * ratio;
        setFloatArray(mRadiusForEffectFaceVerticalLocation, mRadiusForEffectFaceVertical);
    }

    /**
     * Copies eight floats, four x, y pairs, from the start of points into the face's slot at
     * faceIndex × 8. points needs at least eight values and faceIndex must be 0 to 3, or
     * System.arraycopy throws.
     */
    public void setLeftContourPoints(int faceIndex, float[] points) {
        System.arraycopy(points, 0,
                mLeftContourPoints, faceIndex * MAX_CONTOUR_POINT_COUNT * 2, MAX_CONTOUR_POINT_COUNT * 2);
        setFloatArray(mLeftContourPointsLocation, mLeftContourPoints);
    }

    /**
     * Mirrors setLeftContourPoints for the right side, with the same slot layout and bounds.
     */
    public void setRightContourPoints(int faceIndex, float[] points) {
        System.arraycopy(points, 0,
                mRightContourPoints, faceIndex * MAX_CONTOUR_POINT_COUNT * 2, MAX_CONTOUR_POINT_COUNT * 2);
        setFloatArray(mRightContourPointsLocation, mRightContourPoints);
    }

    public void setJawPoints(int faceIndex, float[] points) {
        // Any input other than exactly four floats, including null, is ignored without error and
        // leaves the previous jaw points.
        if (points == null || points.length != MAX_JAW_POINTS_COUNT * 2) {
            return;
        }
        float[] correctPoints = new float[points.length];
        for (int index = 0 ; index < points.length; index++) {
            correctPoints[index] = points[index];
        }
        // The first pair becomes the upper point and the second the lower point, and the shader
        // centres the jaw circle on the lower point.
        mEffectFaceVerticalUpperPoint[faceIndex * 2] = correctPoints[0];
        mEffectFaceVerticalUpperPoint[faceIndex * 2 + 1] = correctPoints[1];
        mEffectFaceVerticalLowerPoint[faceIndex * 2] = correctPoints[2];
        mEffectFaceVerticalLowerPoint[faceIndex * 2 + 1] = correctPoints[3];
        setFloatArray(mEffectFaceVerticalUpperPointLocation, mEffectFaceVerticalUpperPoint);
        setFloatArray(mEffectFaceVerticalLowerPointLocation, mEffectFaceVerticalLowerPoint);
    }

    /**
     * Sets both the uploaded and the as-set jaw strength, so a later setFaceDegree scales from
     * this value; until then it is uploaded unscaled.
     */
    public void setDeltaForFaceVertical(int faceIndex, float delta) {
        mDeltaForEffectFaceVertical[faceIndex]
                = delta;
        mDeltaAsSetForFaceVertical[faceIndex] = delta;
        setFloatArray(mDeltaForEffectFaceVerticalLocation, mDeltaForEffectFaceVertical);
    }

    /**
     * Copies four deltas for one face from the same offset in the source, so delta must use the
     * full 16-element layout rather than a four-element array.
     */
    private void setDeltaForFaceHorizontal(int faceIndex, float[] delta) {
        System.arraycopy(delta, faceIndex * MAX_CONTOUR_POINT_COUNT,
                mDeltaArrayForEffectFaceHorizontal, faceIndex * MAX_CONTOUR_POINT_COUNT, MAX_CONTOUR_POINT_COUNT);
        setFloatArray(mDeltaArrayLocation, mDeltaArrayForEffectFaceHorizontal);
    }

    /**
     * Sets one point's strength both as uploaded and as set, so a later setFaceDegree rescales it.
     * The follow-up call copies the face's slice onto itself and queues the upload.
     */
    private void setScaleForFaceHorizontal(int faceIndex, int pointIndex, float delta) {
        mDeltaArrayForEffectFaceHorizontal[faceIndex * MAX_CONTOUR_POINT_COUNT + pointIndex] = delta;
        mDeltaAsSetForFaceHorizontal[faceIndex * MAX_CONTOUR_POINT_COUNT + pointIndex] = delta;
        setDeltaForFaceHorizontal(faceIndex, mDeltaArrayForEffectFaceHorizontal);
    }

    /**
     * Changes one face's jaw flag and queues the whole flag array.
     */
    private void setEffectFaceVerticalInPositiveWay(int faceIndex, int way) {
        mEffectFaceVerticalInPositiveWay[faceIndex] = way;
        setIntegerArray(mEffectFaceVerticalInPositiveWayLocation, mEffectFaceVerticalInPositiveWay);
    }

    /**
     * Changes one contour point's flag, shared by both passes of its pair, and queues the whole
     * array.
     */
    private void setEffectFaceHorizontalInPositiveWay(int faceIndex, int pointIndex, int way) {
        mEffectFaceHorizontalInPositiveWay[faceIndex * MAX_CONTOUR_POINT_COUNT + pointIndex] = way;
        setIntegerArray(mEffectFaceHorizontalInPositiveWayLocation, mEffectFaceHorizontalInPositiveWay);
    }

    /**
     * Only records the angle and camera facing in fields; nothing is uploaded to the shader.
     */
    public void setControlParameter(int angle, boolean isFrontCamera) {
        this.mAngle = angle;
        this.mIsFrontCamera = isFrontCamera;
    }

    /**
     * Gives both sides of a contour pair the same vertical offset, so both warp centres shift the
     * same way.
     */
    private void setOffsetVertical(int faceIndex, int pointIndex, float offset) {
        mVerticalLeftOffset[faceIndex * MAX_CONTOUR_POINT_COUNT + pointIndex] = offset;
        mVerticalRightOffset[faceIndex * MAX_CONTOUR_POINT_COUNT + pointIndex] = offset;
        setFloatArray(mVerticalLeftOffsetLocation, mVerticalLeftOffset);
        setFloatArray(mVerticalRightOffsetLocation, mVerticalRightOffset);
    }

    /**
     * The left side gets the negated value and the right side the value itself, so the two centres
     * of a pair move in opposite directions; offset 0.03 gives −0.03 and +0.03.
     */
    private void setOffsetHorizontal(int faceIndex, int pointIndex, float offset) {
        mHorizontalLeftOffset[faceIndex * MAX_CONTOUR_POINT_COUNT + pointIndex] = offset * -1.0f;
        mHorizontalRightOffset[faceIndex * MAX_CONTOUR_POINT_COUNT + pointIndex] = offset;
        setFloatArray(mHorizontalLeftOffsetLocation, mHorizontalLeftOffset);
        setFloatArray(mHorizontalRightOffsetLocation, mHorizontalRightOffset);
    }

    /**
     * Sets one face's horizontal jaw offset without negation and queues the array.
     */
    private void setJawOffsetHorizontal(int faceIndex, float offset) {
        mHorizontalJawOffset[faceIndex] = offset;
        setFloatArray(mHorizontalJawOffsetLocation, mHorizontalJawOffset);
    }

    /**
     * Sets one face's vertical jaw offset and queues the array.
     */
    private void setJawOffsetVertical(int faceIndex, float offset) {
        mVerticalJawOffset[faceIndex] = offset;
        setFloatArray(mVerticalJawOffsetLocation, mVerticalJawOffset);
    }

    /**
     * Builds a one-line text dump of radii, strengths and direction flags for logging, with single
     * spaces as separators. On every face pass, the inner loop reads entries 0 to mArraySize − 1
     * of the flat arrays.
     */
    public String savefaceResult() {
        StringBuilder sb = new StringBuilder();
        String line = " ";

        sb.append("Face params : ");
        sb.append(line);
        sb.append("width : ");
        for (int i = 0; i < MAX_DETECTED_FACE_COUNT; i++) {
            sb.append(line);

            sb.append("width : ");

            StringBuilder faceInfo = new StringBuilder("face: " + i + ", ");
            for (int j = 0; j < mArraySize; j++) {
                faceInfo.append("p : " + j + " ; r = " + mRadiusForEffectFaceHorizontal[j] + "; strenth = " + mDeltaArrayForEffectFaceHorizontal[j] + "; dir = " + mEffectFaceHorizontalInPositiveWay[j]);
                sb.append(faceInfo);
                sb.append(line);
            }

            sb.append("height : ");
            sb.append("r = " + mRadiusForEffectFaceVertical + "; strenth = " + mDeltaForEffectFaceVertical + "; dir = " + mEffectFaceVerticalInPositiveWay);
        }
        return sb.toString();
    }

    /**
     * Uploads the face's strengths from the ones given or set: in portrait orientation the
     * horizontal deltas are divided by the aspect ratio and the jaw delta is multiplied by
     * aspect × 0.8, otherwise they are used as set. Delta 0.02 at aspect 1.78 stays about 0.0112
     * however often it is called. The aspect ratio must already be set, or the division is by 0.
     */
    public void setFaceDegree(int faceIndex, float degree) {
        mRotationDegree[faceIndex] = degree;
        // Angles within 20° of 0/360 or of 180 count as portrait; see isPortraitMode.
        boolean portrait = isPortraitMode(degree);
        // modify delta
        for (int pointIndex = 4 * faceIndex; pointIndex < 4 * (faceIndex + 1); pointIndex++) {
            mDeltaArrayForEffectFaceHorizontal[pointIndex] = portrait
                    ? mDeltaAsSetForFaceHorizontal[pointIndex] / mAspectRatio : mDeltaAsSetForFaceHorizontal[pointIndex];
        }
        // Jaw strength 0.02 at aspect 1.78 in portrait becomes 0.02 × 1.78 × 0.8 ≈ 0.0285; outside
        // portrait it stays 0.02.
        mDeltaForEffectFaceVertical[faceIndex] = portrait
                ? mDeltaAsSetForFaceVertical[faceIndex] * mAspectRatio * 0.8f : mDeltaAsSetForFaceVertical[faceIndex];
        // Uploads the whole rotation array, and the shader turns each face's offsets by that
        // face's entry.
        setFloatArray(mRotationDegreeLocation, mRotationDegree);
        setFloatArray(mDeltaArrayLocation, mDeltaArrayForEffectFaceHorizontal);
        setFloatArray(mDeltaForEffectFaceVerticalLocation, mDeltaForEffectFaceVertical);
    }

    private boolean isPortraitMode(float degree) {
        // The bounds are inclusive, so 20, 160, 200 and 340 are portrait while 21 and 159 are not.
        // A negative angle such as −10 counts as portrait through degree ≤ 20, and 380 counts
        // through degree ≥ 340.
        return degree >= 340 || degree <= 20 || (degree >= 160 && degree <= 200);
    }

    // Adds a default entry for every supported point missing from the list.
    private List<FaceLiquify> fillEmptyPoint(List<FaceLiquify> faceLiquifyList) {
        // The five supported points: 44, 46, 48 and 50 for the four contour pairs, and 52 for the
        // jaw.
        List<Integer> compareList = new ArrayList<>();
        compareList.add(44);
        compareList.add(46);
        compareList.add(48);
        compareList.add(50);
        compareList.add(52);
        List<FaceLiquify> inputList;
        // A non-null list is filled in place, so the caller's own list gains the default entries.
        if (faceLiquifyList != null) {
            inputList = faceLiquifyList;
            for (FaceLiquify faceLiquify : faceLiquifyList) {
                if (faceLiquify != null && faceLiquify.getPoint() != null) {
                    // The point is boxed, so remove drops the matching value rather than the
                    // element at that index. A point repeated in the input tries the removal
                    // again, which changes nothing.
                    compareList.remove(faceLiquify.getPoint());
                }
            }
        } else {
            // With no list, all five points get default entries.
            inputList = new ArrayList<>();
        }

        // Each point still missing gets an entry built by FaceLiquify(point).
        for (Integer point : compareList) {
            inputList.add(new FaceLiquify(point));
        }
        return inputList;
    }


    /**
     * Applies each entry to faces 0 to mFaceCount − 1 in list order, so a later entry for the same
     * point overrides an earlier one. Base radii must be set first, because ratios, strengths and
     * offsets are all scaled from them. Null fields keep the current value, except offsets, which
     * reset to 0. New strengths are uploaded unscaled until the next setFaceDegree.
     */
    public void setFaceLiquifyList(List<FaceLiquify> fuFaceLiquifyList) {
        List<FaceLiquify> allLiquifyList = fillEmptyPoint(fuFaceLiquifyList);
        for (FaceLiquify faceLiquify : allLiquifyList) {
            // An entry without a point is skipped, and a point outside the supported five reaches
            // the default branch and changes nothing.
            if (faceLiquify.getPoint() == null) continue;
            for (int faceIndex = 0; faceIndex < mFaceCount; faceIndex++) {
                switch (faceLiquify.getPoint()) {
                    case 44:
                    case 46:
                    case 48:
                    case 50:
                        // Maps 44, 46, 48 and 50 to points 0, 1, 2 and 3.
                        int pointIndex = (faceLiquify.getPoint() - 44) / 2;
                        if (faceLiquify.getShaping() != null) {
                            setEffectFaceHorizontalInPositiveWay(faceIndex, pointIndex, faceLiquify.getShaping());
                        }
                        if (faceLiquify.getRadiusRatio() != null) {
                            setRadiusForFaceHorizontal(faceIndex, pointIndex, faceLiquify.getRadiusRatio());
                        }
                        if (faceLiquify.getLevel() != null) {
                            // Strength = point-0 base / 25 × level for every point of the face, so
                            // base 0.1 and level 5 give 0.02.
                            setScaleForFaceHorizontal(faceIndex, pointIndex, mBaseRadiusForEffectFaceHorizontal[faceIndex * MAX_CONTOUR_POINT_COUNT + 0] / 25f * faceLiquify.getLevel());
                        }
                        if (faceLiquify.getOffsetVertical() != null) {
                            // Vertical offset = point-0 base / 26 × value, so base 0.13 and value
                            // 2 give 0.01 on both sides.
                            setOffsetVertical(faceIndex, pointIndex, mBaseRadiusForEffectFaceHorizontal[faceIndex * MAX_CONTOUR_POINT_COUNT + 0] / 26f * faceLiquify.getOffsetVertical());
                        } else {
                            setOffsetVertical(faceIndex, pointIndex, 0f);
                        }

                        if (faceLiquify.getOffsetHorizontal() != null) {
                            // Horizontal offset = point-0 base / 15 × value, so base 0.15 and
                            // value 2 give 0.02, stored as −0.02 on the left and +0.02 on the
                            // right.
                            setOffsetHorizontal(faceIndex, pointIndex, mBaseRadiusForEffectFaceHorizontal[faceIndex * MAX_CONTOUR_POINT_COUNT + 0] / 15f * faceLiquify.getOffsetHorizontal());
                        } else {
                            setOffsetHorizontal(faceIndex, pointIndex, 0f);
                        }
                    break;
                    case 52:
                        if (faceLiquify.getShaping() != null) {
                            setEffectFaceVerticalInPositiveWay(faceIndex, faceLiquify.getShaping());
                        }

                        if (faceLiquify.getLevel() != null) {
                            // Jaw strength = jaw base / 25 × level, so base 0.25 and level 4 give
                            // 0.04; this also updates the as-set value.
                            setDeltaForFaceVertical(faceIndex, mBaseRadiusForEffectFaceVertical[faceIndex] / 25f * faceLiquify.getLevel());
                        }

                        if (faceLiquify.getOffsetVertical() != null) {
                            // Jaw offsets use the same divisors as contour offsets, 26 for
                            // vertical and 15 for horizontal, but with no negation.
                            setJawOffsetVertical(faceIndex, mBaseRadiusForEffectFaceVertical[faceIndex] / 26f * faceLiquify.getOffsetVertical());
                        } else {
                            setJawOffsetVertical(faceIndex, 0f);
                        }
                        if (faceLiquify.getOffsetHorizontal() != null) {
                            setJawOffsetHorizontal(faceIndex, mBaseRadiusForEffectFaceVertical[faceIndex] / 15f * faceLiquify.getOffsetHorizontal());
                        } else {
                            setJawOffsetHorizontal(faceIndex, 0f);
                        }
                        if (faceLiquify.getRadiusRatio() != null) {
                            // The ratio scales the jaw base rather than the current jaw radius.
                            setRadiusForFaceVertical(faceIndex, faceLiquify.getRadiusRatio());
                        }
                        break;
                    default:
                        break;
                }
            }

        }
    }

    // GPUImage 2.1.0 has float arrays only; the int uniform arrays go through the same queue.
    private void setIntegerArray(final int location, final int[] arrayValue) {
        // The lambda wraps the array when the queued task runs, so it uploads the contents at draw
        // time, including writes made after this call. The count is the array length.
        runOnDraw(() -> GLES20.glUniform1iv(location, arrayValue.length, java.nio.IntBuffer.wrap(arrayValue)));
    }
}
