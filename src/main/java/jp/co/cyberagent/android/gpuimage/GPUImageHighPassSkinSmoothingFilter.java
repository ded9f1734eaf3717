/*
 * Smooths in a single fragment pass whose texel step depends on the output size. onInit finds the
 * two uniforms and onInitialized pushes the stored amount. onOutputSizeChanged sends one texel as
 * a fraction of width and height, so the blur samples neighbouring pixels. The no-argument
 * constructor uses amount 0.5.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Skin smoothing: a blur is mixed in where the image differs little from it (smooth skin) and
 * kept out at edges; amount 0 keeps the image, 1 smooths fully.
 */
public class GPUImageHighPassSkinSmoothingFilter extends GPUImageFilter {
    /**
     * The blur is a 5 by 5 box average of 25 taps. The weight falls from amount to 0 as the
     * distance to the blur goes from 0.02 to 0.15. For example, with amount 0.5 a distance of
     * 0.085 gives smoothstep 0.5 and weight 0.25.
     */
    public static final String SKIN_SMOOTHING_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp vec2 texelStep;\n" +
            "uniform lowp float amount;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp vec3 sum = vec3(0.0);\n" +
            "    for (int x = -2; x <= 2; x++) {\n" +
            "        for (int y = -2; y <= 2; y++) {\n" +
            "            sum += texture2D(inputImageTexture, textureCoordinate + vec2(float(x), float(y)) * texelStep).rgb;\n" +
            "        }\n" +
            "    }\n" +
            "    lowp vec3 blur = sum / 25.0;\n" +
            "    lowp float highPass = length(color.rgb - blur);\n" +
            "    lowp float weight = amount * (1.0 - smoothstep(0.02, 0.15, highPass));\n" +
            "    gl_FragColor = vec4(mix(color.rgb, blur, weight), color.a);\n" +
            "}";

    private float amount;
    private int amountLocation;
    private int texelStepLocation;

    public GPUImageHighPassSkinSmoothingFilter() {
        this(0.5f);
    }

    public GPUImageHighPassSkinSmoothingFilter(float amount) {
        super(NO_FILTER_VERTEX_SHADER, SKIN_SMOOTHING_FRAGMENT_SHADER);
        this.amount = amount;
    }

    @Override
    public void onInit() {
        super.onInit();
        amountLocation = GLES20.glGetUniformLocation(getProgram(), "amount");
        texelStepLocation = GLES20.glGetUniformLocation(getProgram(), "texelStep");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setAmount(amount);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // For a 1080 by 1920 output the step is about 0.000926 by 0.000521, one pixel each way.
        setFloatVec2(texelStepLocation, new float[]{1f / width, 1f / height});
    }

    public void setAmount(float amount) {
        this.amount = amount;
        setFloat(amountLocation, amount);
    }

    public float getAmount() {
        return amount;
    }
}
