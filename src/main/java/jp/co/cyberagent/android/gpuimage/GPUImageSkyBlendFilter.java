/*
 * Adjusts a sky texture and blends it in, using four settings fixed at construction. onInitialized
 * looks up each uniform and uploads all four at once, so other values need a new filter. Gamma and
 * temperature act only on the copy that enters the screen blend. The final mix is between the
 * untouched base and that blend, so with mixture 0 none of them shows.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;

/**
 * Sky replacement look: the sky texture (second input) is screen-blended over the image by
 * strength, after the image is warmed or cooled to temperature (Kelvin, 5000 neutral) and given
 * gamma; mix scales the whole effect.
 */
public class GPUImageSkyBlendFilter extends GPUImageTwoInputFilter {
    public static final String SKY_BLEND_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "varying highp vec2 textureCoordinate2;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "uniform lowp float mixture;\n" +
            "uniform lowp float temperature;\n" +
            "uniform lowp float gamma;\n" +
            "uniform lowp float strength;\n" +
            "const lowp vec3 warm = vec3(0.93, 0.54, 0.0);\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp vec4 sky = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "    lowp vec3 rgb = pow(base.rgb, vec3(1.0 / gamma));\n" +
            "    rgb = mix(rgb, rgb * warm / max(dot(warm, vec3(0.299, 0.587, 0.114)), 0.01), temperature);\n" +
            "    lowp vec3 screen = vec3(1.0) - (vec3(1.0) - sky.rgb * strength) * (vec3(1.0) - rgb);\n" +
            "    gl_FragColor = vec4(mix(base.rgb, screen, mixture), base.a);\n" +
            "}";

    private final float mix;
    private final float temperature;
    private final float gamma;
    private final float strength;

    public GPUImageSkyBlendFilter(float mix, float temperature, float gamma, float strength) {
        super(SKY_BLEND_FRAGMENT_SHADER);
        this.mix = mix;
        this.temperature = temperature;
        this.gamma = gamma;
        this.strength = strength;
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        int program = getProgram();
        setFloat(GLES20.glGetUniformLocation(program, "mixture"), mix);
        // 5000 K is neutral; lower is warmer, as in the white balance filter.
        float t = temperature < 5000 ? 0.0004f * (temperature - 5000f) : 0.00006f * (temperature - 5000f);
        // Kelvin becomes a signed mix amount, steeper below 5000. 4000 K gives t = -0.4 and a
        // uniform of 0.4 toward the warm tint. 6000 K gives t = 0.06 and a uniform of -0.06,
        // pushing the mix past the original and away from warm.
        setFloat(GLES20.glGetUniformLocation(program, "temperature"), -t);
        // Zero or negative gamma becomes 1, so the shader's 1.0 / gamma exponent stays defined and
        // leaves the colours untouched.
        setFloat(GLES20.glGetUniformLocation(program, "gamma"), gamma <= 0 ? 1f : gamma);
        setFloat(GLES20.glGetUniformLocation(program, "strength"), strength);
    }
}
