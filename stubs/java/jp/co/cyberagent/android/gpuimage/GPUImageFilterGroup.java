package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * Stand-in for the filter group of the forked GPUImage (see GPUImageFilter here): the layers drawn
 * in turn, each into a framebuffer whose texture the next one reads, the last to the screen. The
 * layers are set anew for each frame; their framebuffers follow the output size. OpenGL ES 2 runs
 * on a device only.
 */
public class GPUImageFilterGroup extends GPUImageFilter {
    static final float[] CUBE = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};

    protected List<GPUImageFilter> mFilters = new ArrayList<>();
    protected int[] mFrameBuffers;
    protected int[] mFrameBufferTextures;
    protected final FloatBuffer mGLCubeBuffer;
    protected final FloatBuffer mGLTextureBuffer;

    public GPUImageFilterGroup() {
        mGLCubeBuffer = ByteBuffer.allocateDirect(CUBE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mGLCubeBuffer.put(CUBE).position(0);
        float[] texture = TextureRotationUtil.TEXTURE_NO_ROTATION;
        mGLTextureBuffer = ByteBuffer.allocateDirect(texture.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mGLTextureBuffer.put(texture).position(0);
    }

    /** The layers to draw, in order; a missing (null) layer is left out. */
    public void setLayers(List<GPUImageFilter> layers) {
        mFilters = new ArrayList<>();
        for (GPUImageFilter layer : layers) {
            if (layer != null) {
                mFilters.add(layer);
            }
        }
    }

    public List<GPUImageFilter> getLayers() {
        return mFilters;
    }

    @Override
    public void onInit() {
        super.onInit();
        for (GPUImageFilter filter : mFilters) {
            filter.ifNeedInit();
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        for (GPUImageFilter filter : mFilters) {
            filter.ifNeedInit();
            filter.onOutputSizeChanged(width, height);
        }
        destroyFramebuffers();
        int count = Math.max(0, mFilters.size() - 1);
        mFrameBuffers = new int[count];
        mFrameBufferTextures = new int[count];
        for (int i = 0; i < count; i++) {
            GLES20.glGenFramebuffers(1, mFrameBuffers, i);
            GLES20.glGenTextures(1, mFrameBufferTextures, i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameBufferTextures[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, mFrameBufferTextures[i], 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    /** The texture layer index drew into, or -1 when it has none (yet). */
    public int getLayerTexture(int index) {
        if (mFrameBufferTextures == null || index < 0 || index >= mFrameBufferTextures.length) {
            return -1;
        }
        return mFrameBufferTextures[index];
    }

    /** Draws the layers at this frame's time over the background colour (r, g, b, a). */
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, long timestamp,
            float[] backgroundColor) {
        runPendingOnDrawTasks();
        if (!isInitialized() || mFrameBuffers == null) {
            return;
        }
        int input = textureId;
        for (int i = 0; i < mFilters.size(); i++) {
            boolean last = i == mFilters.size() - 1;
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, last || i >= mFrameBuffers.length ? 0 : mFrameBuffers[i]);
            if (backgroundColor != null && backgroundColor.length >= 4) {
                GLES20.glClearColor(backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3]);
            }
            mFilters.get(i).onDraw(input, i == 0 ? cubeBuffer : mGLCubeBuffer, i == 0 ? textureBuffer : mGLTextureBuffer, timestamp);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            if (!last && i < mFrameBufferTextures.length) {
                input = mFrameBufferTextures[i];
            }
        }
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, long timestamp) {
        onDraw(textureId, cubeBuffer, textureBuffer, timestamp, null);
    }

    /** Lets go of the layers' GL objects and the framebuffers; the layers stay set. */
    public void reset() {
        destroyFramebuffers();
        for (GPUImageFilter filter : mFilters) {
            if (filter.isInitialized()) {
                filter.destroy();
            }
        }
        if (isInitialized()) {
            destroy();
        }
    }

    private void destroyFramebuffers() {
        if (mFrameBufferTextures != null) {
            GLES20.glDeleteTextures(mFrameBufferTextures.length, mFrameBufferTextures, 0);
            mFrameBufferTextures = null;
        }
        if (mFrameBuffers != null) {
            GLES20.glDeleteFramebuffers(mFrameBuffers.length, mFrameBuffers, 0);
            mFrameBuffers = null;
        }
    }
}
