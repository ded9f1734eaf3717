/*
 * Screen-blends a second image over the first on the GPU, first scaling the second image's
 * coordinates about their centre by a ratio uniform. The ratio is stored by the constructor or
 * setRatio, its location is found in onInit, and onInitialized sends it.
 */
package jp.co.cyberagent.android.gpuimage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;

import android.opengl.GLES20;

public class GPUImageBinarizationBlendFilter extends GPUImageTwoInputFilter {

    /**
     * Output is 1 - (1 - a)(1 - b) per channel, a screen blend that never darkens. A ratio below 1
     * narrows the x range read from the second texture: ratio 0.5 maps x 0..1 to 0.25..0.75. A
     * ratio above 1 narrows y as 0.5 - (0.5 - y)/ratio: ratio 2 maps y 0..1 to 0.25..0.75. A ratio
     * of exactly 1 leaves both unchanged.
     */
    private static final String BINARIZATION_BLEND_FRAGMENT_SHADER = "" +
    "varying highp vec2 textureCoordinate;\n" +
    "varying highp vec2 textureCoordinate2;\n" +
    "\n" +
    "uniform sampler2D inputImageTexture;\n" +
    "uniform sampler2D inputImageTexture2;\n" +
    "uniform highp float ratio;\n" +
    "\n" +
    "void main()\n" +
    "{\n" +
    "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
    "    highp float xP = textureCoordinate2.x;\n" +
    "    highp float yP = textureCoordinate2.y;\n" +
    "    if (ratio < 1.0){\n" +
    "         xP = 0.5 - (0.5 - xP) * (ratio);\n" +
    "    } else if (ratio > 1.0){\n" +
    "         yP = 0.5 - (1.0 - 2.0 * yP)/(2.0 * ratio);\n" +
    "    }\n" +
    "    lowp vec4 textureColor2 = texture2D(inputImageTexture2, vec2(xP, yP));\n" +
    "    mediump vec4 whiteColor = vec4(1.0);\n" +
    "    gl_FragColor = whiteColor - ((whiteColor - textureColor2) * (whiteColor - textureColor));\n" +
    "}";

    private float mRatio;

    private int mRatioLocation;

    /**
     * The default ratio of 0.5 reads only the middle half of the second image's width.
     */
    public GPUImageBinarizationBlendFilter() { this(0.5f); }
    public GPUImageBinarizationBlendFilter(float aRatio) {
        super(BINARIZATION_BLEND_FRAGMENT_SHADER);
        mRatio = aRatio;
    }

    @Override
    public void onInit() {
        super.onInit();
        mRatioLocation = GLES20.glGetUniformLocation(getProgram(), "ratio");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setRatio(mRatio);
    }

    public void setRatio(float aRatio) {
        mRatio = aRatio;
        setFloat(mRatioLocation, mRatio);
    }
}
