/*
 * Holds time-windowed keyframes for one filter and turns those active at a given time into a
 * transform. Keyframes stay sorted by start time. apply selects those whose window holds t, resets
 * the TransformAnimator, feeds it each active keyframe by type and has it rebuild the target's
 * matrices and alpha. setTarget must come before apply for anything to change, since the animator
 * skips a null target.
 */
package com.bravonex.videolib.christmas;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter /*fork*/;

public class Track {
  private List<Keyframe> keyframes;
  private GPUImageFilter target;
  private TransformAnimator transform;
  private List<Keyframe> activeKeyframes;

  public Track() {
    keyframes = new ArrayList<Keyframe>();
    target = null;
    transform = new TransformAnimator();
    activeKeyframes = new ArrayList<Keyframe>();
  }

  public void reset() {
    keyframes.clear();
    activeKeyframes.clear();
    transform.reset();
  }

  public void setTarget(GPUImageFilter target) {
    this.target = target;
    transform.setTarget(target);
  }

  /**
   * Windows are half-open: at t equal to endTime the keyframe is already inactive, so its end
   * value is not held afterwards.
   */
  private void selectActive(long t) {
    activeKeyframes.clear();
    for (Keyframe k : keyframes) {
      if (t >= k.startTime && t < k.endTime) {
        activeKeyframes.add(k);
      }
    }
  }

  /**
   * Inserts after every keyframe with an equal or smaller start. Example: starts [100, 300] plus
   * 200 give index 1; the add makes [100, 300, 200], the shift [100, 300, 300], and the final set
   * [100, 200, 300].
   */
  public void addKeyframe(Keyframe keyframe) {
    if (keyframes.size() == 0) {
      keyframes.add(keyframe);
    } else {
      int index = 0;
      while (index < keyframes.size()) {
        Keyframe k = keyframes.get(index);
        if (k.startTime > keyframe.startTime) {
          break;
        }
        index++;
      }
      if (index >= keyframes.size()) {
        keyframes.add(keyframe);
      } else {
        keyframes.add(keyframe);
        for (int i = keyframes.size() - 2; i >= index; i--) {
          keyframes.set(i + 1, keyframes.get(i));
        }
        keyframes.set(index, keyframe);
      }
    }
  }

  /**
   * Resetting first makes properties of keyframes no longer active fall back to defaults. If two
   * active keyframes set the same property, the later one in list order wins, and types outside
   * 1–8 are ignored. With none active, the matrices are still rebuilt from identity and the
   * target's scale.
   */
  public void apply(long t) {
    selectActive(t);
    transform.reset();
    for (Keyframe k : activeKeyframes) {
      switch (k.type) {
        case 1:
          transform.setScaleX(k.startValue, k.endValue, k.startTime, k.endTime);
          break;
        case 2:
          transform.setScaleY(k.startValue, k.endValue, k.startTime, k.endTime);
          break;
        case 3:
          transform.setScaleXY(k.startValue, k.endValue, k.startTime, k.endTime);
          break;
        case 4:
          transform.setTranslateX(k.startValue, k.endValue, k.startTime, k.endTime);
          break;
        case 5:
          transform.setTranslateY(k.startValue, k.endValue, k.startTime, k.endTime);
          break;
        case 6:
          transform.setTranslation(k.startValue, k.endValue, k.startTime, k.endTime);
          break;
        case 7:
          transform
              .setRotation(k.startValue, k.endValue, k.startTime, k.endTime, k.axisX, k.axisY, k.axisZ);
          break;
        case 8:
          transform.setAlpha(k.startValue, k.endValue, k.startTime, k.endTime);
          break;
      }
    }

    transform.apply(t);
  }

}
