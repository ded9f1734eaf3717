/*
 * Defines a transition that stacks its own resource filter with the main layer, an optional
 * overlay and, near the end, the next clip's layer. Two layer lists are built: one used for most
 * of the timeline and one that also holds nextLayer. selectLayerAt switches to the second once
 * globalTime reaches totalDuration minus transitionDuration, hands that list to the renderer and
 * advances the primary and overlay tracks. Pinned layers are moved to the end of every list, but
 * inside the layer groups they stay below the base filter and the next layer. reset tears down the
 * lists, tracks and layers before the base class resets.
 */
package com.bravonex.videolib.christmas;

import android.content.Context;

import com.bravonex.videolib.gl.GlSurface;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter /*fork*/;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageResourceFilter;

public class OneLoveTransition extends BaseTransition {
  private GPUImageResourceFilter baseFilter;

  long[] stopTimes = {0, 500, 1500, 3000, 5000, 10000, 12000, 15000};

  public final static TransitionType defaultType = TransitionType.ONE_LOVE;

  public OneLoveTransition(Context context) {
    super(context);
    // baseFilter has no surface yet; it gets one only in attachResources.
    baseFilter = new GPUImageResourceFilter();

    // Type 3 scales both axes.
    keyframes = new Keyframe[]{
        new Keyframe(
            3, 3100, 3800, 1.0f, 1.1f),
        new Keyframe(
            3, 5330, 6450, 1.0f, 1.1f),
        new Keyframe(
            3, 7730, 8730, 1.0f, 1.1f),
        new Keyframe(
            3, 9930, 11000, 1.0f, 1.1f),
        new Keyframe(
            3, 11600, 12770, 1.0f, 1.1f),
        new Keyframe(
            3, 13730, 15000, 1.0f, 1.05f),
    };

    // Each of the six keyframe windows above falls within the second and third arguments of the
    // time mark at the same position, e.g. 3100–3800 within 1800–3840 and 13730–15000 within
    // 12770–15000.
    timeMarks = new TimeMark[]{
        new TimeMark(0, 1800, 3840),
        new TimeMark(1, 3860, 6450),
        new TimeMark(2, 6460, 8740),
        new TimeMark(3, 8740, 11000),
        new TimeMark(4, 11000, 12770),
        new TimeMark(5, 12770, 15000),
    };
  }

  /**
   * baseFilter reads this.resources only after the base call, so it gets whatever value that call
   * leaves there.
   */
  @Override public void attachResources(GlSurface resources) {
    super.attachResources(resources);
    this.baseFilter.setSurface(this.resources);
  }

  /**
   * Group 0 is main layer, overlay, base filter; group 1 repeats that and appends nextLayer. Null
   * layers are skipped, but the base filter is always present. Clearing first keeps exactly these
   * two lists at indices 0 and 1, which selectLayerAt relies on.
   */
  @Override protected void buildLayerGroups() {
    List<GPUImageFilter> layers;
    layers = new ArrayList<GPUImageFilter>();
    if (mainLayer != null) layers.add(mainLayer);
    if (overlay != null) layers.add(overlay);
    layers.add(baseFilter);
    List<GPUImageFilter> finalLayers = new ArrayList<GPUImageFilter>();
    if (mainLayer != null) finalLayers.add(mainLayer);
    if (overlay != null) finalLayers.add(overlay);
    finalLayers.add(baseFilter);
    if (nextLayer != null) finalLayers.add(nextLayer);
    layerGroups.clear();
    layerGroups.add(layers);
    layerGroups.add(finalLayers);
  }

  /**
   * drawList holds only the base filter and overlay; renderList below adds the main and next
   * layers after them.
   */
  @Override protected void buildDrawList() {
    drawList.clear();
    drawList.add(baseFilter);
    if (overlay != null) drawList.add(overlay);
  }

  @Override protected void buildRenderList() {
    renderList.clear();
    renderList.add(baseFilter);
    if (overlay != null) renderList.add(overlay);
    if (mainLayer != null) renderList.add(mainLayer);
    if (nextLayer != null) renderList.add(nextLayer);
  }

  /**
   * Example: group [main, overlay, base, next] with pinned P becomes [main, overlay, P, base,
   * next], and a pinned main gives [overlay, main, base, next]. drawList and renderList just have
   * the pinned layers moved to their end.
   */
  @Override protected void applyPinnedLayers() {
    if (pinnedLayers.size() > 0) {
      drawList.removeAll(pinnedLayers);
      drawList.addAll(pinnedLayers);
      renderList.removeAll(pinnedLayers);
      renderList.addAll(pinnedLayers);
      for (int i = 0; i < layerGroups.size(); i++) {
        boolean removedNext = layerGroups.get(i).remove(nextLayer);
        boolean removedBase = layerGroups.get(i).remove(baseFilter);
        layerGroups.get(i).removeAll(pinnedLayers);
        layerGroups.get(i).addAll(pinnedLayers);
        if (removedBase) layerGroups.get(i).add(baseFilter);
        if (removedNext) layerGroups.get(i).add(nextLayer);
      }
    }
  }

  @Override public void prepareRender() {
    super.prepareRender();
    buildTracks();
  }

  /**
   * The renderer receives drawList before its own reset, and drawList is cleared only after that.
   * Each track is reset before its reference is dropped.
   */
  private void releaseLayers() {
    renderList.clear();
    layerGroups.clear();
    if (renderer != null) {
      renderer.setLayers(drawList);
      renderer.reset();
    }
    drawList.clear();
    renderer = null;
    if (secondaryTrack != null) {secondaryTrack.reset();}
    if (primaryTrack != null) {primaryTrack.reset();}
    if (overlayTrack != null) {overlayTrack.reset();}
    secondaryTrack = null;
    overlayTrack = null;
    primaryTrack = null;
    mainLayer = null;
    auxLayers.clear();
    nextLayer = null;
    prevLayer = null;
  }

  /**
   * Overlay, base filter and surface are dropped here rather than in releaseLayers, and the base
   * class reset runs last.
   */
  @Override public void reset() {
    releaseLayers();
    this.overlay = null;
    this.baseFilter = null;
    this.resources = null;
    super.reset();
  }

  /**
   * Example: with totalDuration 15000 and transitionDuration 1000, times from 14000 on use group 1
   * with the next layer, earlier times group 0. Both groups and the renderer must already exist.
   * secondaryTrack is not advanced here.
   */
  @Override public GPUImageFilterGroup selectLayerAt(long globalTime) {
    if (globalTime >= totalDuration - transitionDuration) {
      currentLayers = layerGroups.get(1);
    } else {
      currentLayers = layerGroups.get(0);
    }
    renderer.setLayers(currentLayers);
    if (primaryTrack != null) {primaryTrack.apply(globalTime);}
    if (overlayTrack != null) {overlayTrack.apply(globalTime);}
    return renderer;
  }

  @Override public int getPriority() {
    return 2;
  }
}
