package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/** The gray-line look: its fragment shader comes from the filter pack's glsl asset. */
public class GPUImageGrayLineFilter extends GPUImageFilter {
    public GPUImageGrayLineFilter(String fragmentShader) {
        super(NO_FILTER_VERTEX_SHADER, fragmentShader);
    }
}
