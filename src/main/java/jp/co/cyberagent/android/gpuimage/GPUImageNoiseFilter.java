/*
 * Blurs along a direction and screens a tinted noise texture over the result, as a two-input
 * filter whose second texture is the noise bitmap. Blur size, angle and output size all feed one
 * blurStep vector, so each of their setters and the size callback recompute it through
 * updateBlurStep. The finish colour is kept in a field so onInitialized can upload it once the
 * uniform locations exist.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;

/**
 * Film noise: the image is smeared along motionBlurAngle (degrees) over motionBlurSize texels,
 * then a noise texture (the second input) tinted by the finish colour is laid over it.
 */
public class GPUImageNoiseFilter extends GPUImageTwoInputFilter {
    /**
     * Nine taps run from -blurStep to +blurStep in quarter steps, so the smear reaches
     * motionBlurSize texels to each side. The noise is then screened as 1-(1-c)(1-n*a), which can
     * only lighten.
     */
    public static final String NOISE_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "varying highp vec2 textureCoordinate2;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "uniform highp vec2 blurStep;\n" +
            "uniform lowp vec4 colorFinish;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 sum = vec4(0.0);\n" +
            "    for (int i = -4; i <= 4; i++) {\n" +
            "        sum += texture2D(inputImageTexture, textureCoordinate + blurStep * float(i) / 4.0);\n" +
            "    }\n" +
            "    lowp vec4 color = sum / 9.0;\n" +
            "    lowp vec4 noise = texture2D(inputImageTexture2, textureCoordinate2) * colorFinish;\n" +
            "    gl_FragColor = vec4(vec3(1.0) - (vec3(1.0) - color.rgb) * (vec3(1.0) - noise.rgb * noise.a), color.a);\n" +
            "}";

    private float motionBlurSize;
    private float motionBlurAngle;
    /**
     * Default finish: mid gray at full alpha, halving the noise before it is screened.
     */
    private float[] noiseColorFinish = {0.5f, 0.5f, 0.5f, 1f};
    private int blurStepLocation;
    private int colorFinishLocation;

    public GPUImageNoiseFilter(Bitmap noise) {
        super(NOISE_FRAGMENT_SHADER);
        if (noise != null) setBitmap(noise);
    }

    @Override
    public void onInit() {
        super.onInit();
        blurStepLocation = GLES20.glGetUniformLocation(getProgram(), "blurStep");
        colorFinishLocation = GLES20.glGetUniformLocation(getProgram(), "colorFinish");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setNoiseColorFinish(noiseColorFinish);
        updateBlurStep();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        updateBlurStep();
    }

    public void setMotionBlurSize(float size) {
        motionBlurSize = size;
        updateBlurStep();
    }

    public void setMotionBlurAngle(float angle) {
        motionBlurAngle = angle;
        updateBlurStep();
    }

    public void setNoiseColorFinish(float[] rgba) {
        noiseColorFinish = rgba;
        setFloatVec4(colorFinishLocation, rgba);
    }

    private void updateBlurStep() {
        // Clamping to 1 keeps the division finite while the reported output size is 0. Size 8 at
        // angle 0 on an 800-wide output gives a step of (0.01, 0), eight texels across.
        int w = Math.max(1, getOutputWidth());
        int h = Math.max(1, getOutputHeight());
        double radians = Math.toRadians(motionBlurAngle);
        setFloatVec2(blurStepLocation, new float[]{
                (float) (motionBlurSize * Math.cos(radians) / w),
                (float) (motionBlurSize * Math.sin(radians) / h)});
    }
}
