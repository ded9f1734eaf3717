/*
 * Recolours each pixel in one fragment pass. The four settings are held in fields, and onInit
 * looks up their uniform locations once the program exists. onInitialized then pushes all four
 * through the setters, so values given to the constructor reach the shader. Each setter updates
 * its field and uploads the uniform through GPUImageFilter's setFloat. Only hue is converted on
 * the way, from degrees to the radians of a turn about the gray axis.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Brightness, contrast, saturation and hue in one pass, in that order. Brightness is added
 * (0 keeps), contrast and saturation are factors (1 keeps), hue is in degrees with 90 keeping
 * the colours (so 100 turns them by 10 degrees).
 */
public class GPUImageColorFilter extends GPUImageFilter {

    /**
     * The hue step is a rotation about the normalised gray axis, with each component of k equal to
     * 1/sqrt(3), so grays stay put. Contrast pivots on 0.5: contrast 2 takes 0.7 to 0.9.
     * Saturation 0 leaves only the weighted luminance. The result is clamped to 0..1 and the
     * source alpha is kept.
     */
    public static final String COLOR_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform lowp float brightness;\n" +
            "uniform lowp float contrast;\n" +
            "uniform lowp float saturation;\n" +
            "uniform highp float hueAdjust;\n" +
            "const highp vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp vec3 rgb = color.rgb + vec3(brightness);\n" +
            "    rgb = (rgb - vec3(0.5)) * contrast + vec3(0.5);\n" +
            "    lowp float luminance = dot(rgb, luminanceWeighting);\n" +
            "    rgb = mix(vec3(luminance), rgb, saturation);\n" +
            "    highp float c = cos(hueAdjust);\n" +
            "    highp float s = sin(hueAdjust);\n" +
            "    highp vec3 k = vec3(0.57735);\n" +
            "    rgb = rgb * c + cross(k, rgb) * s + k * dot(k, rgb) * (1.0 - c);\n" +
            "    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);\n" +
            "}";

    private float brightness;
    private float contrast;
    private float saturation;
    private float hue;
    private int brightnessLocation;
    private int contrastLocation;
    private int saturationLocation;
    private int hueLocation;

    public GPUImageColorFilter(float brightness, float contrast, float saturation, float hue) {
        super(NO_FILTER_VERTEX_SHADER, COLOR_FRAGMENT_SHADER);
        this.brightness = brightness;
        this.contrast = contrast;
        this.saturation = saturation;
        this.hue = hue;
    }

    @Override
    public void onInit() {
        super.onInit();
        brightnessLocation = GLES20.glGetUniformLocation(getProgram(), "brightness");
        contrastLocation = GLES20.glGetUniformLocation(getProgram(), "contrast");
        saturationLocation = GLES20.glGetUniformLocation(getProgram(), "saturation");
        hueLocation = GLES20.glGetUniformLocation(getProgram(), "hueAdjust");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setBrightness(brightness);
        setContrast(contrast);
        setSaturation(saturation);
        setHue(hue);
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
        setFloat(brightnessLocation, brightness);
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
        setFloat(contrastLocation, contrast);
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
        setFloat(saturationLocation, saturation);
    }

    /**
     * Hue here is the degree value as given, not the radians sent to the shader.
     */
    public float[] getValues() {
        return new float[]{brightness, contrast, saturation, hue};
    }

    public void setHue(float hue) {
        this.hue = hue;
        // Hue 90 gives angle 0, where cos is 1 and sin is 0, so colours stay. Hue 100 gives 10
        // degrees, about 0.1745 radians, and hue 0 gives -90 degrees, a turn the other way.
        setFloat(hueLocation, (float) Math.toRadians((hue - 90f) % 360f));
    }
}
