package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Enlarges the image by scale about the top-left corner: a picture drawn into the corner at a
 * reduced size fills the frame again with the reciprocal factor.
 */
public class GPUImageScaling extends GPUImageFilter {

    public static final String SCALING_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp float scale;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate / scale);\n" +
            "}";

    private float scale = 1f;
    private int scaleLocation;

    public GPUImageScaling() {
        super(NO_FILTER_VERTEX_SHADER, SCALING_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        scaleLocation = GLES20.glGetUniformLocation(getProgram(), "scale");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setScale(scale);
    }

    public void setScale(float scale) {
        this.scale = scale;
        setFloat(scaleLocation, scale);
    }
}
