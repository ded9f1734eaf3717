/*
 * Tints the image with a flat colour held as four floats. setColor parses the text into 0..1
 * channels plus opacity, then stores and uploads them. onInitialized uploads the stored value once
 * the uniform location is known. The all-zero default has opacity 0, so the image is unchanged
 * until a colour is set.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Color;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/** Lays one solid colour ("#RRGGBB") over the image with the given opacity (normal blend). */
public class GPUImageNormalBlendColorFilter extends GPUImageFilter {
    public static final String NORMAL_BLEND_COLOR_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform lowp vec4 blendColor;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = vec4(mix(base.rgb, blendColor.rgb, blendColor.a), base.a);\n" +
            "}";

    private float[] color = {0f, 0f, 0f, 0f};
    private int colorLocation;

    public GPUImageNormalBlendColorFilter() {
        super(NO_FILTER_VERTEX_SHADER, NORMAL_BLEND_COLOR_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        colorLocation = GLES20.glGetUniformLocation(getProgram(), "blendColor");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setFloatVec4(colorLocation, color);
    }

    /** An unparsable colour leaves the image unchanged (opacity 0). */
    public void setColor(String colorText, float alpha) {
        try {
            // A leading '#' is added when missing, so "FF8000" and "#FF8000" both parse. With
            // alpha 0.5 a black pixel becomes about (0.5, 0.25, 0).
            int c = Color.parseColor(colorText.startsWith("#") ? colorText : "#" + colorText);
            color = new float[]{Color.red(c) / 255f, Color.green(c) / 255f, Color.blue(c) / 255f, alpha};
        } catch (IllegalArgumentException e) {
            color = new float[]{0f, 0f, 0f, 0f};
        }
        setFloatVec4(colorLocation, color);
    }

    public float[] getColor() {
        return color;
    }
}
