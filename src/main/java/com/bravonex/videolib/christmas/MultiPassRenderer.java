package com.bravonex.videolib.christmas;

import android.opengl.GLES20;

import com.bravonex.videolib.gl.GlUtil;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter /*fork*/;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup /*fork*/;

/**
 * Runs the filter list one pass at a time. Each pass but the last renders into framebuffer
 * mFrameBuffers[i], and the next pass takes mFrameBufferTextures[i] as its input texture. The last
 * pass renders into outputFramebuffer.
 */
public class MultiPassRenderer extends GPUImageFilterGroup /*fork*/ {

  private int outputFramebuffer = 0;
  private boolean flipped = false;

  public void setOutputFramebuffer(int fbo) {
    this.outputFramebuffer = fbo;
  }

  /**
   * Once set, flipped stays set for the life of this instance.
   */
  public void markFlipped() {
    this.flipped = true;
  }

  @Override public void onDraw(int inputTexture, FloatBuffer gLCubeBuffer, FloatBuffer gLTextureBuffer, long timestamp,
      float[] backgroundColor) {
    runPendingOnDrawTasks();
    // Draws nothing unless initialised and all three arrays are present.
    if (!isInitialized() || mFrameBuffers == null || mFrameBufferTextures == null || mFilters == null) {
      return;
    }

    int size = mFilters.size();
    for (int i = 0; i < size; i++) {
      GPUImageFilter filter = mFilters.get(i);
      boolean isNotLast = i < size - 1;

      if (isNotLast) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[i]);
        // With fewer than four background entries, passes clear to white with zero alpha.
        if (backgroundColor != null && backgroundColor.length >= 4)
          GLES20.glClearColor(backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3]);
        else
          GLES20.glClearColor(1.0f, 1.0f, 1.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
      } else {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.outputFramebuffer);
        GlUtil.checkGlError("glBindFramebuffer");
        if (backgroundColor != null && backgroundColor.length >= 4)
          GLES20.glClearColor(backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3]);
        else
          GLES20.glClearColor(1.0f, 1.0f, 1.0f, 0.0f);
        GlUtil.checkGlError("glClearColor");
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GlUtil.checkGlError("glClear");
      }

      // The flip is applied once across the chain. When flipped, the first pass uses the caller's
      // texture buffer and the last pass uses mGLTextureBuffer. A single filter draws with the
      // caller's buffers unchanged.
      if (i == 0) {
        if (size == 1) {
          filter.onDraw(inputTexture /*fork overload with timestamp*/, gLCubeBuffer, gLTextureBuffer, timestamp);
        } else {
          filter.onDraw(inputTexture /*fork overload with timestamp*/, mGLCubeBuffer, flipped ? gLTextureBuffer : mGLTextureBuffer, timestamp);
        }
      } else if (i == size - 1) {
        filter.onDraw(inputTexture /*fork overload with timestamp*/, gLCubeBuffer, flipped ? mGLTextureBuffer : gLTextureBuffer, timestamp, !flipped);
      } else {
        filter.onDraw(inputTexture /*fork overload with timestamp*/, mGLCubeBuffer, mGLTextureBuffer, timestamp, true);
      }
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
      // Unbinding after every pass leaves the default framebuffer bound when this returns.
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
      if (isNotLast) {
        // The last pass's output is not read back, so inputTexture only advances between passes.
        inputTexture = mFrameBufferTextures[i];
      }
    }
  }
}
