/*
 * Builds a timed multi-layer video effect from fixed keyframe tables and a time-to-layer-group
 * schedule. The constructor fills the time marks and three keyframe tables. buildTracks loads each
 * table into its own Track aimed at mainLayer, the first aux layer or the second aux layer. The
 * other build methods assemble five layer groups plus a draw list and a render list, each holding
 * emptyItem. Each call to selectLayerAt maps a time to one group, hands that group to renderer and
 * advances every non-null track to the same time; releaseLayers and reset later drop the lists,
 * tracks and layer references.
 */
package com.bravonex.videolib.christmas;

import android.content.Context;

import com.bravonex.videolib.gl.GlSurface;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter /*fork*/;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageResourceFilter;

public class ChristmasVideoEffect extends BaseTransition {
  public static final TransitionType TYPE = TransitionType.CHRISTMAS;
  
  protected GPUImageFilterGroup overlayGroup = null;
  
  /**
   * Keyframes that buildTracks loads into secondaryTrack, whose target is the first entry of
   * auxLayers.
   */
  protected Keyframe[] overlayKeyframes = null;
  
  /**
   * Keyframes that buildTracks loads into extraTrack, whose target is the second entry of
   * auxLayers.
   */
  protected Keyframe[] tailKeyframes = null;
  
  /**
   * Third track, kept next to the base class's tracks. releaseLayers resets it but does not set it
   * to null, so buildTracks reuses the same instance on the next build.
   */
  private Track extraTrack = null;
  
  private long[] breakpoints = new long[] { 0L, 3090L, 6190L };
  
  /**
   * Added to every layer group, to the render list and as the only entry of the draw list, always
   * after the real layers. reset sets it to null.
   */
  private GPUImageResourceFilter emptyItem = new GPUImageResourceFilter();
  
  public ChristmasVideoEffect(Context context) {
    super(context);
    // Three back-to-back spans whose ends and starts meet: 0 to 7000, 7000 to 11100 and 11100 to
    // 20000, tagged with indices 0, 1 and 2.
    this.exactTimeMarks = new TimeMark[] { new TimeMark(0, 0L, 7000L), new TimeMark(1, 7000L, 11100L), new TimeMark(2, 11100L, 20000L) };
    // Same three indices, but the first span starts at 2250 rather than 0 and the inner boundaries
    // sit at 3210 and 6599.
    this.timeMarks = new TimeMark[] { new TimeMark(0, 2250L, 3210L), new TimeMark(1, 3210L, 6599L), new TimeMark(2, 6599L, 20000L) };
    // Each time span here has one keyframe for each of ids 3, 4, 5 and 7. Id-7 entries carry five
    // floats, the others two. Spans run from 2400 to 20000 with stretches that have no span, such
    // as 4400 to 6333 and 6599 to 6883.
    this.keyframes = new Keyframe[] { 
        new Keyframe(3, 2400L, 3200L, 0.5F, 0.5F), new Keyframe(7, 2400L, 3200L, 5.1F, 5.1F, -0.018F, 0.6F, 1.0F), new Keyframe(4, 2400L, 3200L, 1.5F, 1.2F), new Keyframe(5, 2400L, 3200L, 0.13F, 0.1F), new Keyframe(3, 3200L, 3210L, 0.5F, 0.5F), new Keyframe(7, 3200L, 3210L, 5.1F, 9.0F, -0.018F, 0.6F, 1.0F), new Keyframe(4, 3200L, 3210L, 1.2F, 1.052F), new Keyframe(5, 3200L, 3210L, 0.1F, 0.1F), new Keyframe(3, 3210L, 3723L, 0.5F, 0.5F), new Keyframe(7, 3210L, 3723L, 1.0F, 1.0F, 0.01F, 0.382F, 1.0F), 
        new Keyframe(4, 3210L, 3723L, 1.358F, 1.276F), new Keyframe(5, 3210L, 3723L, 0.1F, 0.1F), new Keyframe(3, 3723L, 3733L, 0.5F, 0.5F), new Keyframe(7, 3723L, 3733L, 1.0F, -5.0F, 0.01F, 0.382F, 1.0F), new Keyframe(4, 3723L, 3733L, 1.276F, 1.276F), new Keyframe(5, 3723L, 3733L, 0.1F, 0.1F), new Keyframe(3, 3733L, 4133L, 0.5F, 0.5F), new Keyframe(7, 3733L, 4133L, -5.0F, -5.0F, 0.01F, 0.382F, 1.0F), new Keyframe(4, 3733L, 4133L, 1.276F, 1.276F), 
        new Keyframe(5, 3733L, 4133L, 0.1F, 0.1F), new Keyframe(3, 4133L, 4400L, 0.5F, 0.6F), new Keyframe(7, 4133L, 4400L, -5.0F, -5.0F, 0.01F, 0.382F, 1.0F), new Keyframe(4, 4133L, 4400L, 1.276F, 1.6F), new Keyframe(5, 4133L, 4400L, 0.1F, 0.13F), new Keyframe(3, 6333L, 6533L, 0.6F, 0.5F), new Keyframe(7, 6333L, 6533L, -5.0F, -5.0F, 0.01F, 0.382F, 1.0F), new Keyframe(4, 6333L, 6533L, 1.6F, 1.276F), 
        new Keyframe(5, 6333L, 6533L, 0.13F, 0.1F), new Keyframe(3, 6533L, 6599L, 0.5F, 0.5F), new Keyframe(7, 6533L, 6599L, -5.0F, 1.0F, 0.01F, 0.382F, 1.0F), new Keyframe(4, 6533L, 6599L, 1.276F, 1.276F), new Keyframe(5, 6533L, 6599L, 0.1F, 0.1F), new Keyframe(3, 6883L, 7113L, 0.5F, 0.5F), new Keyframe(7, 6883L, 7113L, 9.0F, 9.0F, 1.6F, 0.48F, 1.0F), new Keyframe(4, 6883L, 7113L, 1.708F, 1.304F), 
        new Keyframe(5, 6883L, 7113L, 0.114F, 0.114F), new Keyframe(3, 7113L, 7133L, 0.5F, 0.5F), new Keyframe(7, 7113L, 7133L, 9.0F, 7.0F, -0.034F, 0.376F, 1.0F), new Keyframe(4, 7113L, 7133L, 1.304F, 1.304F), new Keyframe(5, 7113L, 7133L, 0.114F, 0.114F), new Keyframe(3, 7133L, 7599L, 0.5F, 0.5F), new Keyframe(7, 7133L, 7599L, 7.0F, 7.0F, -0.034F, 0.376F, 1.0F), new Keyframe(4, 7133L, 7599L, 1.304F, 1.304F), 
        new Keyframe(5, 7133L, 7599L, 0.114F, 0.114F), new Keyframe(3, 7599L, 7799L, 0.5F, 0.6F), new Keyframe(7, 7599L, 7799L, 7.0F, 7.0F, -0.034F, 0.376F, 1.0F), new Keyframe(4, 7599L, 7799L, 1.304F, 1.6F), new Keyframe(5, 7599L, 7799L, 0.114F, 0.114F), new Keyframe(3, 7799L, 9799L, 0.6F, 0.6F), new Keyframe(7, 7799L, 9799L, 7.0F, 7.0F, -0.034F, 0.376F, 1.0F), new Keyframe(4, 7799L, 9799L, 1.6F, 1.6F), 
        new Keyframe(5, 7799L, 9799L, 0.114F, 0.114F), new Keyframe(3, 9799L, 10066L, 0.6F, 0.5F), new Keyframe(7, 9799L, 10066L, 7.0F, 7.0F, -0.034F, 0.376F, 1.0F), new Keyframe(4, 9799L, 10066L, 1.6F, 1.18F), new Keyframe(5, 9799L, 10066L, 0.114F, 0.114F), new Keyframe(3, 10066L, 10399L, 0.5F, 0.5F), new Keyframe(7, 10066L, 10399L, 7.0F, 7.0F, -0.034F, 0.376F, 1.0F), new Keyframe(4, 10066L, 10399L, 1.18F, 1.18F), 
        new Keyframe(5, 10066L, 10399L, 0.114F, 0.114F), new Keyframe(3, 10399L, 10419L, 0.5F, 0.5F), new Keyframe(7, 10399L, 10419L, 9.0F, 9.0F, -0.034F, 0.376F, 1.0F), new Keyframe(4, 10399L, 10419L, 1.18F, 1.18F), new Keyframe(5, 10399L, 10419L, 0.114F, 0.114F), new Keyframe(3, 10419L, 11169L, 0.5F, 0.5F), new Keyframe(7, 10419L, 11169L, 9.0F, 9.0F, -0.034F, 0.376F, 1.0F), new Keyframe(4, 10419L, 11169L, 1.18F, 0.02F), 
        new Keyframe(5, 10419L, 11169L, 0.114F, 0.114F), new Keyframe(3, 11169L, 11189L, 0.5F, 0.5F), new Keyframe(7, 11169L, 11189L, 9.0F, 7.0F, -0.034F, 0.376F, 1.0F), new Keyframe(4, 11169L, 11189L, 0.02F, 0.02F), new Keyframe(5, 11169L, 11189L, 0.114F, 0.114F), new Keyframe(3, 11189L, 11266L, 0.5F, 0.5F), new Keyframe(7, 11189L, 11266L, 7.0F, 7.0F, -0.034F, 0.376F, 1.0F), new Keyframe(4, 11189L, 11266L, 0.02F, 0.02F), 
        new Keyframe(5, 11189L, 11266L, 0.114F, 0.114F), new Keyframe(3, 11266L, 11733L, 0.5F, 0.6F), new Keyframe(7, 11266L, 11733L, 7.0F, 7.0F, -0.034F, 0.376F, 1.0F), new Keyframe(4, 11266L, 11733L, 0.02F, 0.02F), new Keyframe(5, 11266L, 11733L, 0.114F, 0.114F), new Keyframe(3, 11733L, 13290L, 0.6F, 0.6F), new Keyframe(7, 11733L, 13290L, 7.0F, 7.0F, -0.034F, 0.376F, 1.0F), new Keyframe(4, 11733L, 13290L, 0.02F, 0.02F), 
        new Keyframe(5, 11733L, 13290L, 0.114F, 0.114F), new Keyframe(3, 13290L, 14300L, 0.6F, 0.68F), new Keyframe(7, 13290L, 14300L, 7.0F, 0.0F, -0.034F, 0.376F, 1.0F), new Keyframe(4, 13290L, 14300L, 0.02F, 0.0F), new Keyframe(5, 13290L, 14300L, 0.114F, 0.114F), new Keyframe(3, 14300L, 20000L, 0.68F, 0.68F), new Keyframe(7, 14300L, 20000L, 0.0F, 0.0F, -0.034F, 0.376F, 1.0F), new Keyframe(4, 14300L, 20000L, 0.0F, 0.0F), 
        new Keyframe(5, 14300L, 20000L, 0.114F, 0.114F) };
    // Same layout as the main table, one keyframe per id 3, 4, 5 and 7 for each span, covering
    // 3210 to 11733.
    this.overlayKeyframes = new Keyframe[] { 
        new Keyframe(3, 3210L, 3713L, 0.5F, 0.5F), new Keyframe(7, 3210L, 3713L, 9.0F, 9.0F, -0.02F, 0.5F, 1.0F), new Keyframe(4, 3210L, 3713L, 1.052F, -0.02F), new Keyframe(5, 3210L, 3713L, 0.1F, 0.1F), new Keyframe(3, 3713L, 3723L, 0.5F, 0.5F), new Keyframe(7, 3713L, 3723L, 9.0F, 5.0F, -0.02F, 0.5F, 1.0F), new Keyframe(4, 3713L, 3723L, -0.02F, -0.02F), new Keyframe(5, 3713L, 3723L, 0.1F, 0.1F), new Keyframe(3, 3723L, 4133L, 0.5F, 0.5F), new Keyframe(7, 3723L, 4133L, 5.0F, 5.0F, -0.02F, 0.5F, 1.0F), 
        new Keyframe(4, 3723L, 4133L, -0.02F, -0.02F), new Keyframe(5, 3723L, 4133L, 0.1F, 0.1F), new Keyframe(3, 4133L, 4533L, 0.5F, 0.6F), new Keyframe(7, 4133L, 4533L, 5.0F, 5.0F, -0.02F, 0.5F, 1.0F), new Keyframe(4, 4133L, 4533L, -0.02F, -0.02F), new Keyframe(5, 4133L, 4533L, 0.1F, 0.1F), new Keyframe(3, 4533L, 6199L, 0.6F, 0.6F), new Keyframe(7, 4533L, 6199L, 5.0F, 5.0F, -0.02F, 0.5F, 1.0F), new Keyframe(4, 4533L, 6199L, -0.02F, -0.02F), 
        new Keyframe(5, 4533L, 6199L, 0.1F, 0.1F), new Keyframe(3, 6199L, 6569L, 0.6F, 0.5F), new Keyframe(7, 6199L, 6569L, 5.0F, 5.0F, -0.02F, 0.5F, 1.0F), new Keyframe(4, 6199L, 6569L, -0.02F, -0.02F), new Keyframe(5, 6199L, 6569L, 0.1F, 0.1F), new Keyframe(3, 6569L, 6589L, 0.5F, 0.5F), new Keyframe(7, 6569L, 6589L, 5.0F, 9.0F, 0.01F, 0.382F, 1.0F), new Keyframe(4, 6569L, 6589L, -0.02F, -0.02F), 
        new Keyframe(5, 6569L, 6589L, 0.1F, 0.1F), new Keyframe(3, 6589L, 6599L, 0.5F, 0.5F), new Keyframe(7, 6589L, 6599L, 5.0F, 9.0F, 0.01F, 0.382F, 1.0F), new Keyframe(4, 6589L, 6599L, -0.02F, -0.02F), new Keyframe(5, 6589L, 6599L, 0.1F, 0.1F), new Keyframe(3, 6599L, 7066L, 0.5F, 0.5F), new Keyframe(7, 6599L, 7066L, 1.0F, 1.0F, 0.01F, 0.382F, 1.0F), new Keyframe(4, 6599L, 7066L, 1.28F, -0.015F), 
        new Keyframe(5, 6599L, 7066L, 0.07F, 0.07F), new Keyframe(3, 7066L, 7186L, 0.5F, 0.5F), new Keyframe(7, 7066L, 7186L, 1.0F, -5.0F, 0.01F, 0.382F, 1.0F), new Keyframe(4, 7066L, 7186L, -0.015F, -0.018F), new Keyframe(5, 7066L, 7186L, 0.07F, 0.07F), new  Keyframe(3, 7186L, 7599L, 0.5F, 0.5F), new Keyframe(7, 7186L, 7599L, -5.0F, -5.0F, 1.716F, 0.48F, 1.0F), new Keyframe(4, 7186L, 7599L, -0.018F, -0.018F), new Keyframe(5, 7186L, 7599L, 0.07F, 0.07F), 
        new Keyframe(3, 7599L, 7999L, 0.5F, 0.6F), new Keyframe(7, 7599L, 7999L, -5.0F, -5.0F, 0.01F, 0.382F, 1.0F), new Keyframe(4, 7599L, 7999L, -0.018F, -0.018F), new Keyframe(5, 7599L, 7999L, 0.07F, 0.132F), new Keyframe(3, 7999L, 9666L, 0.6F, 0.6F), new Keyframe(7, 7999L, 9666L, -5.0F, -5.0F, 0.01F, 0.382F, 1.0F), new Keyframe(4, 7999L, 9666L, -0.018F, -0.018F), new Keyframe(5, 7999L, 9666L, 0.132F, 0.132F), 
        new Keyframe(3, 9666L, 10066L, 0.6F, 0.5F), new Keyframe(7, 9666L, 10066L, -5.0F, -5.0F, 0.01F, 0.382F, 1.0F), new Keyframe(4, 9666L, 10066L, -0.018F, -0.018F), new Keyframe(5, 9666L, 10066L, 0.132F, 0.09F), new Keyframe(3, 10066L, 10399L, 0.5F, 0.5F), new Keyframe(7, 10066L, 10399L, -5.0F, -5.0F, 0.01F, 0.382F, 1.0F), new Keyframe(4, 10066L, 10399L, -0.018F, -0.018F), new Keyframe(5, 10066L, 10399L, 0.09F, 0.09F), 
        new Keyframe(3, 10399L, 10466L, 0.5F, 0.5F), new Keyframe(7, 10399L, 10466L, -5.0F, 1.0F, 0.01F, 0.382F, 1.0F), new Keyframe(4, 10399L, 10466L, -0.018F, -0.018F), new Keyframe(5, 10399L, 10466L, 0.09F, 0.09F), new Keyframe(3, 10466L, 11133L, 0.5F, 0.5F), new Keyframe(7, 10466L, 11133L, 1.0F, 1.0F, 0.01F, 0.382F, 1.0F), new Keyframe(4, 10466L, 11133L, -0.018F, -1.264F), new Keyframe(5, 10466L, 11133L, 0.09F, 0.09F), 
        new Keyframe(3, 11133L, 11199L, 0.5F, 0.5F), new Keyframe(7, 11133L, 11199L, 1.0F, -5.0F, 0.01F, 0.382F, 1.0F), new Keyframe(4, 11133L, 11199L, -1.26F, -1.26F), new Keyframe(5, 11133L, 11199L, 0.098F, 0.098F), new Keyframe(3, 11199L, 11266L, 0.5F, 0.5F), new Keyframe(7, 11199L, 11266L, 1.0F, -5.0F, 0.01F, 0.382F, 1.0F), new Keyframe(4, 11199L, 11266L, -1.26F, -1.26F), new Keyframe(5, 11199L, 11266L, 0.098F, 0.098F), 
        new Keyframe(3, 11266L, 11733L, 0.5F, 0.6F), new Keyframe(7, 11266L, 11733L, -5.0F, -5.0F, 0.01F, 0.382F, 1.0F), new Keyframe(4, 11266L, 11733L, -1.26F, -1.7F), new Keyframe(5, 11266L, 11733L, 0.098F, 0.136F) };
    // Covers 6599 to 11040. Two spans here both start at 7599, and the last span lists id 7 before
    // id 3; each span still has one entry per id.
    this.tailKeyframes = new Keyframe[] { 
        new Keyframe(3, 6599L, 7066L, 0.5F, 0.5F), new Keyframe(7, 6599L, 7066L, 9.0F, 9.0F, -0.02F, 0.514F, 1.0F), new Keyframe(4, 6599L, 7066L, -0.02F, -1.288F), new Keyframe(5, 6599L, 7066L, 0.1F, 0.1F), new Keyframe(3, 7066L, 7133L, 0.5F, 0.5F), new Keyframe(7, 7066L, 7133L, 9.0F, 9.0F, -0.02F, 0.514F, 1.0F), new Keyframe(4, 7066L, 7133L, -1.288F, -1.288F), new Keyframe(5, 7066L, 7133L, 0.1F, 0.1F), new Keyframe(3, 7133L, 7599L, 0.5F, 0.5F), new Keyframe(7, 7133L, 7599L, 9.0F, 9.0F, -0.02F, 0.514F, 1.0F), 
        new Keyframe(4, 7133L, 7599L, -1.288F, -1.288F), new Keyframe(5, 7133L, 7599L, 0.104F, 0.104F), new Keyframe(3, 7599L, 7733L, 0.5F, 0.6F), new Keyframe(7, 7599L, 7733L, 9.0F, 9.0F, -0.02F, 0.514F, 1.0F), new Keyframe(4, 7599L, 7733L, -1.288F, -1.288F), new Keyframe(5, 7599L, 7733L, 0.104F, 0.104F), new Keyframe(3, 7599L, 9200L, 0.6F, 0.6F), new Keyframe(7, 7599L, 9200L, 9.0F, 9.0F, -0.02F, 0.514F, 1.0F), new Keyframe(4, 7599L, 9200L, -1.288F, -1.344F), 
        new Keyframe(5, 7599L, 9200L, 0.104F, 0.104F), new Keyframe(3, 9200L, 10020L, 0.6F, 0.5F), new Keyframe(7, 9200L, 10020L, 9.0F, 9.0F, -0.02F, 0.514F, 1.0F), new Keyframe(4, 9200L, 10020L, -1.344F, -1.344F), new Keyframe(5, 9200L, 10020L, 0.104F, 0.1F), new Keyframe(3, 10020L, 10130L, 0.5F, 0.5F), new Keyframe(7, 10020L, 10130L, 9.0F, 9.0F, -0.02F, 0.514F, 1.0F), new Keyframe(4, 10020L, 10130L, -1.344F, -1.344F), new Keyframe(5, 10020L, 10130L, 0.1F, 0.1F), 
        new Keyframe(3, 10130L, 10150L, 0.5F, 0.5F), new Keyframe(7, 10130L, 10150L, 9.0F, 9.0F, -0.02F, 0.514F, 1.0F), new Keyframe(4, 10130L, 10150L, -1.344F, -1.344F), new Keyframe(5, 10130L, 10150L, 0.1F, 0.1F), new Keyframe(7, 10150L, 11040L, 9.0F, 9.0F, -0.02F, 0.514F, 1.0F), new Keyframe(3, 10150L, 11040L, 0.5F, 0.5F), new Keyframe(4, 10150L, 11040L, -1.344F, -1.852F), new Keyframe(5, 10150L, 11040L, 0.1F, 0.1F) };
  }
  
  @Override
  public void attachResources(GlSurface surface) {
    super.attachResources(surface);
    // emptyItem is given the resources from super.attachResources, so it can only be prepared after
    // that call.
    if (this.emptyItem != null)
      this.emptyItem.setSurface(this.resources);
  }
  
  @Override
  protected void buildTracks() {
    // Tracks are built at most once until releaseLayers sets primaryTrack back to null, so
    // repeated prepareRender calls keep the existing tracks and keyframes.
    if (this.primaryTrack != null)
      return; 
    if (this.primaryTrack == null)
      this.primaryTrack = new Track(); 
    if (this.secondaryTrack == null)
      this.secondaryTrack = new Track(); 
    if (this.extraTrack == null)
      this.extraTrack = new Track(); 
    // Tracks are reset before keyframes are added. extraTrack in particular survives releaseLayers
    // and arrives here already populated from the previous build.
    this.primaryTrack.reset();
    this.extraTrack.reset();
    this.secondaryTrack.reset();
    int i;
    for (i = 0; i < this.keyframes.length; i++)
      this.primaryTrack.addKeyframe(this.keyframes[i]); 
    for (i = 0; i < this.overlayKeyframes.length; i++)
      this.secondaryTrack.addKeyframe(this.overlayKeyframes[i]); 
    for (i = 0; i < this.tailKeyframes.length; i++)
      this.extraTrack.addKeyframe(this.tailKeyframes[i]); 
    // Each target is set only if that layer exists. With a single aux layer, extraTrack keeps its
    // keyframes but gets no target.
    if (this.mainLayer != null)
      this.primaryTrack.setTarget(this.mainLayer); 
    if (this.auxLayers.size() > 0)
      this.secondaryTrack.setTarget(this.auxLayers.get(0)); 
    if (this.auxLayers.size() > 1)
      this.extraTrack.setTarget(this.auxLayers.get(1)); 
  }
  
  // Five layer combinations, indexed by selectLayerAt.
  @Override
  protected void buildLayerGroups() {
    // Aux layers always come before mainLayer and emptyItem always comes last. Missing layers are
    // simply left out, so with no aux layers group3 holds only emptyItem and group1 holds
    // mainLayer and emptyItem. The order of the five lists is the index that selectLayerAt uses.
    List<GPUImageFilter> group0 = new ArrayList();
    if (this.mainLayer != null)
      group0.add(this.mainLayer); 
    group0.add(this.emptyItem);
    List<GPUImageFilter> group1 = new ArrayList();
    if (this.auxLayers.size() > 0)
      group1.add(this.auxLayers.get(0)); 
    if (this.mainLayer != null)
      group1.add(this.mainLayer); 
    group1.add(this.emptyItem);
    List<GPUImageFilter> group2 = new ArrayList();
    if (this.auxLayers.size() > 0)
      group2.add(this.auxLayers.get(0)); 
    if (this.auxLayers.size() > 1)
      group2.add(this.auxLayers.get(1)); 
    if (this.mainLayer != null)
      group2.add(this.mainLayer); 
    group2.add(this.emptyItem);
    List<GPUImageFilter> group3 = new ArrayList();
    if (this.auxLayers.size() > 0)
      group3.add(this.auxLayers.get(0)); 
    group3.add(this.emptyItem);
    List<GPUImageFilter> group4 = new ArrayList();
    if (this.auxLayers.size() > 0)
      group4.add(this.auxLayers.get(0)); 
    if (this.auxLayers.size() > 1)
      group4.add(this.auxLayers.get(1)); 
    group4.add(this.emptyItem);
    this.layerGroups.clear();
    this.layerGroups.add(group0);
    this.layerGroups.add(group1);
    this.layerGroups.add(group2);
    this.layerGroups.add(group3);
    this.layerGroups.add(group4);
  }
  
  @Override
  protected void buildDrawList() {
    // After this, drawList holds only emptyItem, plus any pinned layers that applyPinnedLayers
    // appends later.
    this.drawList.clear();
    this.drawList.add(this.emptyItem);
  }
  
  @Override
  protected void buildRenderList() {
    // Unlike the groups, every aux layer is added here, not just the first two. nextLayer goes in
    // after emptyItem when present.
    this.renderList.clear();
    if (this.auxLayers.size() > 0)
      this.renderList.addAll(this.auxLayers); 
    if (this.mainLayer != null)
      this.renderList.add(this.mainLayer); 
    this.renderList.add(this.emptyItem);
    if (this.nextLayer != null)
      this.renderList.add(this.nextLayer); 
  }
  
  // Moves pinned layers to the end of every list, keeping emptyItem and nextLayer after them.
  @Override
  protected void applyPinnedLayers() {
    if (this.pinnedLayers.size() > 0) {
      // removeAll followed by addAll moves pinned layers to the end without duplicating them. In
      // drawList and renderList they land after emptyItem and nextLayer.
      this.drawList.removeAll(this.pinnedLayers);
      this.drawList.addAll(this.pinnedLayers);
      this.renderList.removeAll(this.pinnedLayers);
      this.renderList.addAll(this.pinnedLayers);
      for (int i = 0; i < this.layerGroups.size(); i++) {
        // remove drops only the first occurrence and reports whether one was found. So emptyItem
        // and nextLayer are re-added only to groups that already held them, giving orders such as
        // aux0, mainLayer, pinned, emptyItem for group1.
        boolean removedNext = this.layerGroups.get(i).remove(this.nextLayer);
        boolean removedEmpty = this.layerGroups.get(i).remove(this.emptyItem);
        this.layerGroups.get(i).removeAll(this.pinnedLayers);
        this.layerGroups.get(i).addAll(this.pinnedLayers);
        if (removedEmpty)
          this.layerGroups.get(i).add(this.emptyItem); 
        if (removedNext)
          this.layerGroups.get(i).add(this.nextLayer); 
      } 
    } 
  }
  
  @Override
  public void prepareRender() {
    // Tracks are built after the base preparation. Because buildTracks returns early once
    // primaryTrack exists, later calls leave the tracks as they are.
    super.prepareRender();
    buildTracks();
  }
  
  private void releaseLayers() {
    this.renderList.clear();
    this.layerGroups.clear();
    // The renderer receives drawList while it still holds emptyItem and any pinned layers.
    // drawList is cleared only after renderer.reset.
    if (this.renderer != null) {
      this.renderer.setLayers(this.drawList);
      this.renderer.reset();
    } 
    this.drawList.clear();
    this.renderer = null;
    // extraTrack is only reset, while the other three tracks are reset and then set to null.
    // buildTracks therefore makes new primary and secondary tracks but reuses extraTrack.
    if (this.extraTrack != null)
      this.extraTrack.reset(); 
    if (this.secondaryTrack != null)
      this.secondaryTrack.reset(); 
    if (this.primaryTrack != null)
      this.primaryTrack.reset(); 
    if (this.overlayTrack != null)
      this.overlayTrack.reset(); 
    this.secondaryTrack = null;
    this.overlayTrack = null;
    this.primaryTrack = null;
    this.mainLayer = null;
    this.auxLayers.clear();
    this.nextLayer = null;
    this.prevLayer = null;
  }
  
  @Override
  public void reset() {
    // emptyItem and resources are dropped after releaseLayers. attachResources checks emptyItem for
    // null, so it skips emptyItem after a reset. The build methods add emptyItem without checking.
    releaseLayers();
    this.emptyItem = null;
    this.resources = null;
    // The base reset runs last, after this class's lists, tracks, layers, emptyItem and resources
    // are dropped.
    super.reset();
  }
  
  // Picks the layer group for the given time and advances all tracks to it.
  @Override
  public GPUImageFilterGroup selectLayerAt(long time) {
    // Reads layerGroups by index, so buildLayerGroups must have filled all five groups; after
    // releaseLayers the list is empty. Groups by time: below 3210 gives 0; 3210 to 3599 gives 3;
    // 3600 to 4399 gives 1; 4400 to 6332 gives 3; 6333 to 6598 gives 1; 6599 to 6998 gives 4; 6999
    // to 7865 gives 2; 7866 to 9865 gives 3; 9866 to 10665 gives 2; 10666 to 11532 gives 1; 11533
    // on gives 0. For example, 5000 passes 3210, 3600 and 4400 but not 6333, so group 3 is used.
    if (time >= 3210L) {
      if (time >= 3600L) {
        if (time >= 4400L) {
          if (time >= 6333L) {
            if (time >= 6599L) {
              if (time >= 6999L) {
                if (time >= 7866L) {
                  if (time >= 9866L) {
                    if (time >= 10666L) {
                      if (time >= 11533L) {
                        this.currentLayers = this.layerGroups.get(0);
                      } else {
                        this.currentLayers = this.layerGroups.get(1);
                      } 
                    } else {
                      this.currentLayers = this.layerGroups.get(2);
                    } 
                  } else {
                    this.currentLayers = this.layerGroups.get(3);
                  } 
                } else {
                  this.currentLayers = this.layerGroups.get(2);
                } 
              } else {
                this.currentLayers = this.layerGroups.get(4);
              } 
            } else {
              this.currentLayers = this.layerGroups.get(1);
            } 
          } else {
            this.currentLayers = this.layerGroups.get(3);
          } 
        } else {
          this.currentLayers = this.layerGroups.get(1);
        } 
      } else {
        this.currentLayers = this.layerGroups.get(3);
      } 
    } else {
      this.currentLayers = this.layerGroups.get(0);
    } 
    if (this.pinnedLayers.size() > 0);
    // renderer is called without a null check, so one must be in place; releaseLayers sets it to
    // null.
    this.renderer.setLayers(this.currentLayers);
    // All tracks are advanced to the same time, and tracks that are null are skipped. After
    // releaseLayers only extraTrack, which is never set to null, is still applied here.
    if (this.secondaryTrack != null)
      this.secondaryTrack.apply(time); 
    if (this.extraTrack != null)
      this.extraTrack.apply(time); 
    if (this.primaryTrack != null)
      this.primaryTrack.apply(time); 
    if (this.overlayTrack != null)
      this.overlayTrack.apply(time); 
    // Returns the renderer itself, now holding the group chosen above, rather than the group list.
    return this.renderer;
  }
  
  /**
   * Returns the constant 2 whatever the current time or layer state.
   */
  @Override
  public int getPriority() {
    return 2;
  }
  
}
