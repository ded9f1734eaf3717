/*
 * Drives the GL surface for timeline playback: each frame picks a presentation time, clears to
 * opaque white, runs queued tasks, has the TimelineFilter draw at that time and reports progress
 * through an optional Handler. The time is the stored frameTime while paused, seeking or on the
 * first frame; the uptime clock anchored at frameTime while playing; or seekTime in export mode.
 * Surface callbacks re-initialise the filter and recompute the vertex and texture buffers from
 * view size, rotation, flips and scale mode. pause and reset copy currentTime into frameTime, so
 * the next frame resumes from the last drawn time.
 */
package com.bravonex.videolib.christmas;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.bravonex.videolib.gl.FrameSize;
import com.bravonex.videolib.gl.GlUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;
import jp.co.cyberagent.android.gpuimage.util.Rotation;

public class TimelineRenderer implements GLSurfaceView.Renderer {
  /**
   * Clip-space quad corners (-1,-1), (1,-1), (-1,1), (1,1), two floats per vertex.
   */
  static final float CUBE[] = {
      -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f,
  };

  public final Object frameLock = new Object();
  /**
   * Tasks drained on the GL thread before and after the filter draws; runQueue locks each queue
   * while draining it.
   */
  private final Queue<Runnable> preDrawQueue;
  private final Queue<Runnable> postDrawQueue;
  private final FloatBuffer mGLCubeBuffer;
  private final FloatBuffer mGLTextureBuffer;
  /**
   * Texture coordinates with a vertical flip, used instead of mGLTextureBuffer only in export
   * mode.
   */
  private final FloatBuffer mMirrorGLTextureBuffer;

  private TimelineFilter filter;
  private int inputTexture = -1;
  private int viewWidth;
  private int viewHeight;
  private int frameWidth;
  private int frameHeight;
  Rotation rotation;
  private boolean flipHorizontal;
  private boolean flipVertical;
  private float intensity = 1.0f;
  private ScaleMode scaleMode = ScaleMode.CENTER_INSIDE;
  public boolean stretchToFill = false;
  /**
   * renderPending makes the next playing frame re-anchor the clock at frameTime; seekPending makes
   * one frame show frameTime directly.
   */
  private AtomicBoolean renderPending = new AtomicBoolean(true);
  private AtomicBoolean seekPending = new AtomicBoolean(false);

  private String tag = getClass().getSimpleName();

  /**
   * Last progress value sent, counted in 1-based steps of reportIntervalMs.
   */
  private int lastReportedSecond = 1;
  private long reportIntervalMs = 150l;
  private AtomicBoolean running = new AtomicBoolean(false);
  private long seekTime = 0l;
  private long currentTime = 0l;
  private Handler progressHandler = null;
  private long frameTime = 0l;

  private long startTimeOffset;
  private int frameCounter = 0;
  private boolean firstFrame;
  private FrameSize inputSize;

  private boolean needsUpdate = true;

  private boolean pendingRestart = false;
  private boolean exportMode = false;

  public void setSeekTime(long seekTime) {
    this.seekTime = seekTime;
  }

  /**
   * Outside export mode, caps time at currentTime plus the filter's duration: currentTime 2000 and
   * duration 15000 turn 20000 into 17000. Export mode or a null filter returns the time unchanged.
   */
  private long clampTime(long time) {
    if (this.exportMode) {
      return time;
    } else if (filter == null) {
      return time;
    }
    if (time > currentTime + filter.getDuration()) {
      return currentTime + filter.getDuration();
    }

    return time;
  }

  public TimelineRenderer(final TimelineFilter filter) {
    this.filter = filter;
    preDrawQueue = new LinkedList<Runnable>();
    postDrawQueue = new LinkedList<Runnable>();
    // Direct native-order buffers, 4 bytes per float, so GL can read the vertex data from native
    // memory.
    mGLCubeBuffer = ByteBuffer.allocateDirect(CUBE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    mGLCubeBuffer.put(CUBE).position(0);
    mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    mMirrorGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    float[] mirrorTexture = TextureRotationUtil.getRotation(Rotation.NORMAL, false, true);
    mMirrorGLTextureBuffer.clear();
    mMirrorGLTextureBuffer.put(mirrorTexture).position(0);
    // View and frame sizes are still zero here, so these buffer values are recomputed when
    // onSurfaceChanged calls updateBuffers.
    setRotationAndFlip(Rotation.NORMAL, false, false);
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      reportIntervalMs = 200l;
    }
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    // A new GL context: firstFrame and renderPending make the first frame show frameTime and later
    // frames re-anchor the clock. The filter is destroyed and initialised again, then the stored
    // intensity is reapplied, and the input texture is reset to -1.
    firstFrame = true;
    renderPending.set(true);
    GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    GLES20.glEnable(GLES20.GL_BLEND);
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    filter.destroy();
    filter.init();
    filter.setIntensity(intensity);
    this.inputTexture = -1;
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    viewWidth = width;
    viewHeight = height;
    // With no input size, the frame size is taken from the surface with width and height swapped.
    if (inputSize == null) {
      frameHeight = width;
      frameWidth = height;
    }
    GLES20.glViewport(0, 0, width, height);
    filter.onOutputSizeChanged(width, height);
    updateBuffers();
  }

  @Override
  public void onDrawFrame(GL10 gl) {
    if (!needsUpdate && filter != null && (seekPending.get() || firstFrame || renderPending.get())) {
      filter.prepareFrame();
      frameTime = filter.getFrameTime(frameCounter, true);
      needsUpdate = true;
    }
    long presentationTime;
    // Paused (not running and not exporting), a consumed seek, and the first frame all show
    // frameTime and make it currentTime.
    if (!running.get() && !exportMode) {
      presentationTime = currentTime = frameTime;
    } else if (seekPending.getAndSet(false)) {
      presentationTime = currentTime = frameTime;
    } else if (firstFrame) {
      presentationTime = currentTime = frameTime;
    } else {
      // getAndSet consumes the flag and anchors the clock so that uptime minus startTimeOffset
      // equals frameTime now. Example: frameTime 4000 at uptime 100000 gives offset 96000, and 33
      // ms later the time is 4033. pendingRestart sets the flag again so the next frame anchors
      // once more.
      if (renderPending.getAndSet(false)) {
        if (pendingRestart) {
          renderPending.set(true);
        }
        startTimeOffset = SystemClock.uptimeMillis() - frameTime;
        currentTime = frameTime;
      }
      if (pendingRestart) {
        pendingRestart = false;
      }
      // Export mode takes the time given to setSeekTime instead of the clock.
      if (this.exportMode) {
        presentationTime = seekTime;
      } else {
        presentationTime = SystemClock.uptimeMillis() - startTimeOffset;
      }
    }
    presentationTime = clampTime(presentationTime);

    GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1);
    GlUtil.checkGlError("glClearColor");
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    GlUtil.checkGlError("glClear");

    runQueue(preDrawQueue);

    // draw returns the time actually drawn, which becomes currentTime for progress, clamping,
    // pause and reset.
    if (filter != null) {
      currentTime = filter.draw(inputTexture, mGLCubeBuffer, exportMode ? mMirrorGLTextureBuffer : mGLTextureBuffer,
          presentationTime);
    }

    // Only with a handler: the first frame sends message 8213 and sets renderPending, so the first
    // playing frame afterwards re-anchors the clock.
    if (progressHandler != null && firstFrame) {
      progressHandler.sendEmptyMessage(8213);
      renderPending.set(true);
    }

    if (firstFrame) {
      firstFrame = false;
    }

    // Progress value is currentTime / reportIntervalMs + 1, so 1000 at 150 gives 7. Message 8214
    // carries it in arg1 and goes out only when the value changes, except after a loop back, when
    // it is always sent and followed by 8212.
    if (progressHandler != null) {
      if (filter.isLoopedBack()) {
        lastReportedSecond = (int) (currentTime / reportIntervalMs + 1);
        progressHandler.sendMessage(Message.obtain(null, 8214, lastReportedSecond, 0));
        progressHandler.sendEmptyMessage(8212);
      } else if (lastReportedSecond != currentTime / reportIntervalMs + 1) {
        lastReportedSecond = (int) (currentTime / reportIntervalMs + 1);
        progressHandler.sendMessage(Message.obtain(null, 8214, lastReportedSecond, 0));
      }
    }

    runQueue(postDrawQueue);
  }

  /**
   * Holds the queue's lock for the whole drain, so other threads adding under that lock wait, and
   * the loop runs until the queue is empty.
   */
  private void runQueue(Queue<Runnable> queue) {
    synchronized (queue) {
      while (!queue.isEmpty()) {
        queue.poll().run();
      }
    }
  }

  private void updateBuffers() {
    float outputWidth = viewWidth;
    float outputHeight = viewHeight;
    if (rotation == Rotation.ROTATION_270 || rotation == Rotation.ROTATION_90) {
      outputWidth = viewHeight;
      outputHeight = viewWidth;
    }
    if (inputSize != null) {
      frameWidth = (int) outputWidth;
      frameHeight = (int) outputHeight;
    }
    // Example: a 1080×1920 view with NORMAL rotation and no input size gives a 1920×1080 frame,
    // ratios 0.5625 and 1.778, a scaled image of 3413×1920, ratioWidth 3.16 and ratioHeight 1.
    float widthRatio = outputWidth / frameWidth;
    float heightRatio = outputHeight / frameHeight;
    float ratioMax = Math.max(widthRatio, heightRatio);
    int imageWidthNew = Math.round(frameWidth * ratioMax);
    int imageHeightNew = Math.round(frameHeight * ratioMax);
    float ratioWidth = imageWidthNew / outputWidth;
    float ratioHeight = imageHeightNew / outputHeight;
    float[] cube = CUBE;
    float[] textureCords = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);
    // CENTER_CROP keeps the full quad and insets the texture coordinates: with ratioWidth 3.16,
    // distHorizontal is 0.342, so u = 0 becomes 0.342 and u = 1 becomes 0.658.
    if (scaleMode == ScaleMode.CENTER_CROP) {
      float distHorizontal = (1 - 1 / ratioWidth) / 2;
      float distVertical = (1 - 1 / ratioHeight) / 2;
      textureCords = new float[]{
          flipCoord(textureCords[0], distHorizontal),
          flipCoord(textureCords[1], distVertical),
          flipCoord(textureCords[2], distHorizontal),
          flipCoord(textureCords[3], distVertical),
          flipCoord(textureCords[4], distHorizontal),
          flipCoord(textureCords[5], distVertical),
          flipCoord(textureCords[6], distHorizontal),
          flipCoord(textureCords[7], distVertical),
      };
    } else if (stretchToFill == false) {
      // Otherwise, unless stretchToFill, the quad shrinks: x is divided by ratioHeight and y by
      // ratioWidth, so the example above gives x of ±1 and y of ±0.316. stretchToFill keeps the
      // full quad and the uncropped coordinates.
      cube = new float[]{
          CUBE[0] / ratioHeight, CUBE[1] / ratioWidth,
          CUBE[2] / ratioHeight, CUBE[3] / ratioWidth,
          CUBE[4] / ratioHeight, CUBE[5] / ratioWidth,
          CUBE[6] / ratioHeight, CUBE[7] / ratioWidth,
      };
    }
    mGLCubeBuffer.clear();
    mGLCubeBuffer.put(cube).position(0);
    mGLTextureBuffer.clear();
    mGLTextureBuffer.put(textureCords).position(0);
  }

  /**
   * Any coordinate other than 0 is treated as 1, so each edge moves inward by amount.
   */
  private float flipCoord(float original, float amount) {
    if (original == 0.0f) {
      return amount;
    } else {
      return 1.0f - amount;
    }
  }

  public void setRotation(Rotation rotation) {
    this.rotation = rotation;
    updateBuffers();
  }

  /**
   * Flips are stored before setRotation because it rebuilds the buffers at once.
   */
  public void setRotationAndFlip(Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
    this.flipHorizontal = flipHorizontal;
    this.flipVertical = flipVertical;
    setRotation(rotation);
  }

  /**
   * Kept in a field so onSurfaceCreated can reapply it after the filter is re-initialised.
   */
  public void setIntensity(final float intensity) {
    this.intensity = intensity;
    if (filter != null) {
      filter.setIntensity(intensity);
    }
  }

  public void setProgressHandler(Handler handler) {
    this.progressHandler = handler;
  }

  /**
   * Like pause, copies the last drawn time into frameTime and stops the clock; it also drops any
   * pending seek.
   */
  public void reset() {
    renderPending.set(true);
    seekPending.set(false);
    frameTime = currentTime;
    running.set(false);
  }

  public void pause() {
    frameTime = currentTime;
    renderPending.set(true);
    running.set(false);
  }

  /**
   * Export mode also switches to the mirrored texture buffer, takes its time from setSeekTime and
   * skips clamping; the filter gets 1 or 0.
   */
  public void setExportMode(boolean state) {
    this.exportMode = state;
    if (filter != null) filter.setExportMode(state ? 1 : 0);
  }

  /**
   * Returns 0 when there is no filter.
   */
  public int sampleFilter(long timestamp, boolean lock) {
    if (this.filter != null) {
      return filter.sample(timestamp, lock);
    } else
      return 0;
  }

  /**
   * CENTER_CROP crops through texture coordinates; CENTER_INSIDE shrinks the quad unless
   * stretchToFill is set.
   */
  public enum ScaleMode {
    CENTER_INSIDE, CENTER_CROP
  }
}
