/*
 * Interpolates scale, translation, rotation and alpha linearly over per-property time windows and
 * writes the result into a filter's model and MVP matrices and alpha. Each setter stores a from/to
 * pair, a window and a precomputed slope and switches that property on; reset switches all of them
 * off. apply evaluates each enabled property at a given time, holding the from value before the
 * window and the to value after it, builds model = translation × rotation × scale, then MVP =
 * projection × view × model. Track.apply calls reset, then the setters, then apply.
 */
package com.bravonex.videolib.christmas;

import android.opengl.Matrix;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter /*fork*/;

public class TransformAnimator {
  private GPUImageFilter target;
  private long translateXStartTime;
  private long translateXEndTime;
  private long translateYStartTime;
  private long translateYEndTime;
  private long scaleXStartTime;
  private long scaleXEndTime;
  private long scaleYStartTime;
  private long scaleYEndTime;
  private long rotateStartTime;
  private long rotateEndTime;
  private float translateXSlope;
  private float translateYSlope;
  private float scaleXSlope;
  private float scaleYSlope;
  private float rotateSlope;
  private float alphaSlope;
  private float alphaStartTime;
  private float alphaEndTime;

  /**
   * These flags gate each property; reset clears only the flags, so the stored values remain until
   * the next setter.
   */
  private boolean hasScaleX = false;
  private boolean hasTranslateX = false;
  private boolean hasScaleY = false;
  private boolean hasTranslateY = false;
  private boolean hasRotation = false;
  private boolean hasAlpha = false;

  private long delayStart = 0;
  private long delayEnd = 0;

  private float rotateFrom = 0;
  private float rotateTo = 0;
  private float rotateAxisX = 0.0f;
  private float rotateAxisY = 0.0f;
  private float rotateAxisZ = 0.0f;

  private float scaleXFrom = 1.0f;
  private float scaleXTo = 1.0f;

  private float scaleYFrom = 1.0f;
  private float scaleYTo = 1.0f;

  private float translateXFrom = 0.0f;
  private float translateXTo = 0.0f;

  private float translateYFrom = 0.0f;
  private float translateYTo = 0.0f;

  private float alphaFrom = 1.0f;
  private float alphaTo = 1.0f;

  public TransformAnimator() {
    target = null;
  }

  /**
   * The slope is change per time unit: 0 to 90 degrees over 1000–2000 gives 0.09. When start
   * equals end the float division yields infinity or NaN, but apply never reaches the
   * interpolation branch then, because every time is at or before the start or at or after the
   * end.
   */
  public void setRotation(float fromDegrees, float toDegrees, long startTime, long endTime, float axisX,
      float axisY, float axisZ) {
    hasRotation = true;
    rotateFrom = fromDegrees;
    rotateTo = toDegrees;
    rotateStartTime = startTime;
    rotateEndTime = endTime;
    this.rotateSlope = (this.rotateTo - this.rotateFrom) / (this.rotateEndTime - this.rotateStartTime);
    rotateAxisX = axisX;
    rotateAxisY = axisY;
    rotateAxisZ = axisZ;
  }

  public void setScaleX(float fromScale, float toScale, long startTime, long endTime) {
    hasScaleX = true;
    scaleXFrom = fromScale;
    scaleXTo = toScale;
    // Example: 1.0 to 1.1 over 3100–3800 gives a slope of about 0.000143, so t = 3450 yields 1.05.
    scaleXSlope = (scaleXTo - scaleXFrom) / (endTime - startTime);
    scaleXStartTime = startTime;
    scaleXEndTime = endTime;
  }

  public void setScaleY(float fromScale, float toScale, long startTime, long endTime) {
    hasScaleY = true;
    scaleYFrom = fromScale;
    scaleYTo = toScale;
    scaleYStartTime = startTime;
    scaleYEndTime = endTime;
    this.scaleYSlope = (this.scaleYTo - this.scaleYFrom) / (this.scaleYEndTime - this.scaleYStartTime);
  }

  /**
   * One slope is computed and shared, so both axes scale together.
   */
  public void setScaleXY(float fromScale, float toScale, long startTime, long endTime) {
    hasScaleY = true;
    scaleYFrom = fromScale;
    scaleYTo = toScale;
    scaleYStartTime = startTime;
    scaleYEndTime = endTime;
    scaleYSlope = (scaleYTo - scaleYFrom) / (scaleYEndTime - scaleYStartTime);
    hasScaleX = true;
    scaleXFrom = fromScale;
    scaleXTo = toScale;
    scaleXSlope = scaleYSlope;
    scaleXStartTime = startTime;
    scaleXEndTime = endTime;
  }

  public void setTranslateX(float fromTranslate, float toTranslate, long startTime, long endTime) {
    hasTranslateX = true;
    translateXFrom = fromTranslate;
    translateXTo = toTranslate;
    translateXStartTime = startTime;
    translateXEndTime = endTime;
    translateXSlope = (translateXTo - translateXFrom) / (translateXEndTime - translateXStartTime);
  }

  /**
   * Same value range, window and slope for both axes, so the movement is along the diagonal.
   */
  public void setTranslation(float fromTranslate, float toTranslate, long startTime, long endTime) {
    hasTranslateX = true;
    translateXFrom = fromTranslate;
    translateXTo = toTranslate;
    translateXStartTime = startTime;
    translateXEndTime = endTime;
    translateXSlope = (translateXTo - translateXFrom) / (translateXEndTime - translateXStartTime);
    hasTranslateY = true;
    translateYFrom = fromTranslate;
    translateYTo = toTranslate;
    translateYStartTime = startTime;
    translateYEndTime = endTime;
    translateYSlope = translateXSlope;
  }

  public void setTranslateY(float fromTranslate, float toTranslate, long startTime, long endTime) {
    hasTranslateY = true;
    translateYFrom = fromTranslate;
    translateYTo = toTranslate;
    translateYStartTime = startTime;
    translateYEndTime = endTime;
    translateYSlope = (translateYTo - translateYFrom) / (translateYEndTime - translateYStartTime);
  }

  /**
   * Alpha window times are kept as floats, unlike the other windows.
   */
  public void setAlpha(float from, float to, long startTime, long endTime) {
    hasAlpha = true;
    alphaFrom = from;
    alphaTo = to;
    alphaStartTime = startTime;
    alphaEndTime = endTime;
    alphaSlope = (alphaTo - alphaFrom) / (alphaEndTime - alphaStartTime);
  }

  public void setTarget(GPUImageFilter target) {
    this.target = target;
  }

  public void apply(long globalTime) {
    if (this.target == null) return;

    Matrix.setIdentityM(target.getMvpMatrix(), 0);

    float[] transTemp = new float[16];
    float[] scaleTemp = new float[16];
    Matrix.setIdentityM(transTemp, 0);
    Matrix.setIdentityM(scaleTemp, 0);
    // The model matrix is rebuilt from identity each call, so no transform carries over between
    // frames.
    Matrix.setIdentityM(target.getModelMatrix(), 0);

    if (hasAlpha) {
      float alpha = 1.0f;
      if (globalTime <= alphaStartTime) {
        alpha = alphaFrom;
      } else if (globalTime >= alphaEndTime) {
        alpha = alphaTo;
      } else {
        alpha = alphaFrom + alphaSlope * (globalTime - alphaStartTime);
      }
      // Alpha below 1e-5, negative values included, snaps to 0.
      if (alpha < 0.00001f) alpha = 0.0f;
      target.setAlpha(alpha);
    }

    if (hasRotation) {
      float angle;
      if (globalTime <= rotateStartTime) {
        angle = rotateFrom;
      } else if (globalTime >= rotateEndTime) {
        angle = rotateTo;
      } else {
        angle = rotateFrom + rotateSlope * (globalTime - rotateStartTime);
      }
      // rotateM post-multiplies, and scaleM below does too, so model = rotation × scale and
      // vertices are scaled before they are rotated.
      Matrix.rotateM(target.getModelMatrix(), 0, angle, rotateAxisX, rotateAxisY, rotateAxisZ);
    }

    float scaleX = 1.0f;
    if (hasScaleX) {
      if (globalTime <= scaleXStartTime) {
        scaleX = scaleXFrom;
      } else if (globalTime >= scaleXEndTime) {
        scaleX = scaleXTo;
      } else {
        scaleX = scaleXFrom + scaleXSlope * (globalTime - scaleXStartTime);
      }
    }

    float scaleY = 1.0f;
    if (hasScaleY) {
      if (globalTime <= scaleYStartTime) {
        scaleY = scaleYFrom;
      } else if (globalTime >= scaleYEndTime) {
        scaleY = scaleYTo;
      } else {
        scaleY = scaleYFrom + scaleYSlope * (globalTime - scaleYStartTime);
      }
    }

    // The target's own scale multiplies both interpolated values; any result below 1e-5, including
    // a negative one, becomes 0 and flattens that axis.
    scaleX *= target.getScale();
    scaleY *= target.getScale();
    if (scaleX < 0.00001f) scaleX = 0.0f;
    if (scaleY < 0.00001f) scaleY = 0.0f;
    Matrix.scaleM(target.getModelMatrix(), 0, scaleX, scaleY, 1);

    float translateX = 0.0f;
    if (hasTranslateX) {
      if (globalTime <= translateXStartTime) {
        translateX = translateXFrom;
      } else if (globalTime >= translateXEndTime) {
        translateX = translateXTo;
      } else {
        translateX = translateXFrom + translateXSlope * (globalTime - translateXStartTime);
      }
    }

    float translateY = 0.0f;
    if (hasTranslateY) {
      if (globalTime <= translateYStartTime) {
        translateY = translateYFrom;
      } else if (globalTime >= translateYEndTime) {
        translateY = translateYTo;
      } else {
        translateY = translateYFrom + translateYSlope * (globalTime - translateYStartTime);
      }
    }

    Matrix.translateM(transTemp, 0, translateX, translateY, 0.0f);

    // Translation is multiplied on the left, so it is applied after rotation and scale and is not
    // scaled by them. Then the view matrix times the model matrix is taken, and finally the
    // projection matrix times that gives the MVP matrix.
    Matrix.multiplyMM(scaleTemp, 0, transTemp, 0, target.getModelMatrix(), 0);
    // The product goes into a separate array first because multiplyMM's result must not overlap
    // its inputs, then is copied back into the model matrix.
    System.arraycopy(scaleTemp, 0, target.getModelMatrix(), 0, 16);
    // transTemp is reused for view × model once its translation has been consumed.
    Matrix.multiplyMM(transTemp, 0, target.getViewMatrix(), 0, target.getModelMatrix(), 0);
    Matrix.multiplyMM(target.getMvpMatrix(), 0, target.getProjectionMatrix(), 0, transTemp, 0);
  }

  /**
   * The target's alpha goes back to 1 so it draws opaque unless a new alpha keyframe is set; its
   * matrices stay as they are until the next apply.
   */
  public void reset() {
    hasScaleX = false;
    hasTranslateX = false;
    hasScaleY = false;
    hasTranslateY = false;
    hasRotation = false;
    hasAlpha = false;
    if (target != null) {
      target.setAlpha(1.0f);
    }
  }
}
