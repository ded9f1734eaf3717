/*
 * Screen-blends a second texture over the image with a mix amount. onInitialized uploads the
 * amount from the field once onInit has found its uniform, and setMix stores and uploads it at any
 * time after. Screen is 1-(1-overlay)(1-base), so a base of 0.5 under an overlay of 0.5 gives
 * 0.75, and mix 0.5 then gives 0.625. The base alpha is kept.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;

/** Screen blend of the second texture over the image, mixed in by mix (0 keeps the image). */
public class GPUImageScreenBlend2Filter extends GPUImageTwoInputFilter {
    public static final String SCREEN_BLEND2_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "varying highp vec2 textureCoordinate2;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "uniform lowp float mixturePercent;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "    lowp vec4 screen = vec4(1.0) - ((vec4(1.0) - overlay) * (vec4(1.0) - base));\n" +
            "    gl_FragColor = vec4(mix(base.rgb, screen.rgb, mixturePercent), base.a);\n" +
            "}";

    /**
     * Defaults to the full screen result.
     */
    private float mix = 1f;
    private int mixLocation;

    public GPUImageScreenBlend2Filter() {
        super(SCREEN_BLEND2_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        mixLocation = GLES20.glGetUniformLocation(getProgram(), "mixturePercent");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setMix(mix);
    }

    public void setMix(float mix) {
        this.mix = mix;
        setFloat(mixLocation, mix);
    }

    public float getMix() {
        return mix;
    }
}
