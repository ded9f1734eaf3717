package jp.co.cyberagent.android.gpuimage;

import com.bravonex.videolib.gl.GlSurface;

import java.nio.FloatBuffer;

/**
 * Stand-in for the forked GPUImage's resource-backed layer (see GPUImageFilter here): it draws the
 * texture its surface gives, e.g. what an earlier layer rendered, instead of its input.
 */
public class GPUImageResourceFilter extends GPUImageFilter {
    private GlSurface surface;

    public void setSurface(GlSurface surface) {
        this.surface = surface;
    }

    public GlSurface getSurface() {
        return surface;
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, long timestamp) {
        int texture = surface != null ? surface.getTexture() : -1;
        super.onDraw(texture >= 0 ? texture : textureId, cubeBuffer, textureBuffer, timestamp);
    }
}
