package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

/**
 * Stand-in for the forked GPUImage's overlay layer (see GPUImageFilter here): an image, read from
 * the raw resource its surface names under OVERLAY, drawn over the frame.
 */
public class GPUImageOverlayFilter extends GPUImageFilter {
    /** The key of the overlay image among a surface's raw resources. */
    public static final ResourceKey OVERLAY = ResourceKey.OVERLAY;

    private Bitmap overlay;
    private int overlayTexture = OpenGlUtils.NO_TEXTURE;

    /** Reads the overlay image from the stream and closes it. */
    public void setOverlay(InputStream in) {
        try {
            overlay = BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    public Bitmap getOverlay() {
        return overlay;
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, long timestamp) {
        if (overlay != null && overlayTexture == OpenGlUtils.NO_TEXTURE) {
            overlayTexture = OpenGlUtils.loadTexture(overlay, OpenGlUtils.NO_TEXTURE, false);
        }
        super.onDraw(overlayTexture != OpenGlUtils.NO_TEXTURE ? overlayTexture : textureId, cubeBuffer, textureBuffer, timestamp);
    }
}
