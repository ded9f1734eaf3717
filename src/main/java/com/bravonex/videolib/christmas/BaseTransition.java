/*
 * Builds and drives the layer stack and keyframe tracks for a video split into equal segments,
 * with a transition at each segment boundary and a fade into a following layer at the end. Callers
 * set the layers, total duration, segment count and transition type, then call prepareRender,
 * which builds the draw and render lists, three tracks and four layer groups and initialises a
 * shared GPUImageFilterGroup renderer. Each frame, selectLayerAt puts the layer group for a
 * timestamp on the renderer and applies the tracks, while draw puts the render list back and sets
 * the output size. timeOfIndex and indexOfTime map between timestamps and segment indices, using
 * timeMarks when present and equal segments otherwise. reset drops the renderer, layers and tracks
 * so prepareRender can build them again.
 */
package com.bravonex.videolib.christmas;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import com.bravonex.videolib.gl.GlSurface;
import jp.co.cyberagent.android.gpuimage.GPUImageOverlayFilter;
import jp.co.cyberagent.android.gpuimage.ResourceKey;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter /*fork*/;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup /*fork*/;

public class BaseTransition {

	protected Context context;
	protected GlSurface resources;
	protected GPUImageFilter/*fork*/ mainLayer;
	protected GPUImageFilter/*fork*/ nextLayer;
	protected GPUImageFilter/*fork*/ prevLayer;
	/**
	 * Filled by buildLayerGroups with four groups; selectLayerAt picks index 1 during the closing
	 * fade, 2 inside a boundary window and 3 otherwise.
	 */
	protected List<List<GPUImageFilter/*fork*/>> layerGroups = new ArrayList<List<GPUImageFilter>>();
	protected List<GPUImageFilter/*fork*/> renderList = new ArrayList<GPUImageFilter>();
	protected List<GPUImageFilter/*fork*/> drawList = new ArrayList<GPUImageFilter>();
	protected List<String> layerNames = new ArrayList<String>();
	protected List<GPUImageFilter/*fork*/> auxLayers = new ArrayList<GPUImageFilter>();
	protected List<GPUImageFilter/*fork*/> pinnedLayers = new ArrayList<GPUImageFilter>();
	/**
	 * The group chosen by the latest selectLayerAt call.
	 */
	protected List<GPUImageFilter/*fork*/> currentLayers = null;
	protected GPUImageOverlayFilter overlay;
	protected GPUImageFilterGroup renderer;
	protected int frameSize = 640;
	Keyframe[] keyframes = null;
	TimeMark[] timeMarks = null;
	protected Track primaryTrack = null;
	protected Track secondaryTrack = null;
	protected Track overlayTrack = null;
	/**
	 * Length in ms of the closing fade into nextLayer; it is removed from totalDuration before the
	 * rest is split into segments.
	 */
	protected long transitionDuration = 1000;
	protected long totalDuration = 0;
	private TransitionType transitionType = TransitionType.OFF;
	/**
	 * In ms; recomputed by buildTracks whenever segmentCount is non-zero.
	 */
	private long segmentDuration = 5000;
	private int segmentCount = 0;
	/**
	 * Windows around segment boundaries where a transition is running, filled by buildTracks and
	 * scanned by isTransitioning.
	 */
	private List<Span> ranges = new ArrayList<Span>();
	private TransitionType[] shuffleTypes = null;
	/**
	 * One entry per boundary, recording the type actually used, so shuffled random picks stay
	 * visible after buildTracks.
	 */
	private TransitionType[] chosenTypes = null;
	protected TimeMark[] exactTimeMarks = null;
	/**
	 * Index into the renderer's current layers that resourceStub reports a texture for; recomputed
	 * in selectLayerAt when pinned layers exist.
	 */
	private int offset = 0;
	/**
	 * A GlSurface with no ids, buffers or raw resources; its only live answer is the texture of
	 * the renderer layer at offset, or -1 when there is no renderer or offset is negative.
	 */
	private GlSurface resourceStub = new GlSurface() {
		
		@Override
		public boolean isValid() {
			
			return false;
		}
		
		@Override
		public int[] getIds() {
			
			return null;
		}
		
		@Override
		public int getRawResourceId(ResourceKey data) {
			return 0;
		}
		
		@Override
		public ByteBuffer[] getBuffers() {
			return null;
		}

		@Override
		public int getTexture() {
			if (renderer != null && offset >= 0) {
				return renderer.getLayerTexture(offset);
			}
			return -1;
		}
	};
	/**
	 * Half-width in ms of each boundary window; 0 when transitions are OFF.
	 */
	private long overlap = 0;


	/**
	 * @param _ctx context
	 */
	public BaseTransition(Context _ctx) {
		context = _ctx;
	}

	/**
	 * Specify the main rendering layer for the video
	 *
	 * @param _layer main layer
	 */
	public void setMainLayer(GPUImageFilter _layer) {
		mainLayer = _layer;
	}

	/**
	 * Specify auxiliary layers
	 *
	 * @param _layers aux layers
	 */
	public void setAuxLayers(GPUImageFilter... _layers) {
		
		if(_layers == null) {
			return;
		}
		
		auxLayers.clear();
		for (int i = 0; i < _layers.length; i++) {
			auxLayers.add(_layers[i]);
		}
	}

	public void setPrevLayer(GPUImageFilter _layer) {
		prevLayer = _layer;
	}

	public void setNextLayer(GPUImageFilter _layer) {
		nextLayer = _layer;
	}

	/**
	 * Arrange 4 layer groups
	 */
	protected void buildLayerGroups() {
		// group 0: prevLayer + aux + main + next
		ArrayList<GPUImageFilter> group = new ArrayList<GPUImageFilter>();
		if (prevLayer != null) {
			group.add(prevLayer);
		}
		if (auxLayers.size() != 0) {
			group.add(auxLayers.get(0));
		}

		if (mainLayer != null) {
			group.add(mainLayer);
		}
		if (nextLayer != null) {
			group.add(nextLayer);
		}
		// group 1: prevLayer + main + next
		ArrayList<GPUImageFilter> group1 = new ArrayList<GPUImageFilter>();
		if (prevLayer != null) {
			group1.add(prevLayer);
		}
		if (mainLayer != null) {
			group1.add(mainLayer);
		}

		if (nextLayer != null) {
			group1.add(nextLayer);
		}
		// group 2: prevLayer + aux + main
		ArrayList<GPUImageFilter> group2 = new ArrayList<GPUImageFilter>();
		if (prevLayer != null) {
			group2.add(prevLayer);
		}

		if (auxLayers.size() != 0) {
			group2.add(auxLayers.get(0));
		}

		if (mainLayer != null) {
			group2.add(mainLayer);
		}

		// group 3: prevLayer + main
		ArrayList<GPUImageFilter> group3 = new ArrayList<GPUImageFilter>();
		if (prevLayer != null) {
			group3.add(prevLayer);
		}

		if (mainLayer != null) {
			group3.add(mainLayer);
		}
		// Groups are rebuilt from scratch on every call and skip null layers, so a group can be
		// shorter than its label suggests.
		layerGroups.clear();
		layerGroups.add(group);
		layerGroups.add(group1);
		layerGroups.add(group2);
		layerGroups.add(group3);
	}

	/***
	 * Assemble layers for drawing effects
	 */
	protected void buildDrawList() {
		drawList.clear();
		// The draw list is given to the renderer only for ifNeedInit in prepareRender and for
		// reset in releaseResources; per-frame layers come from renderList or layerGroups.
		drawList.add(overlay);
	}

	/***
	 * Compose layers for rendering transitions
	 */
	protected void buildRenderList() {
		// Same order as group 0, with the overlay appended last.
		renderList.clear();
		if (prevLayer != null) {
			renderList.add(prevLayer);
		}
		if (auxLayers.size() != 0) {
			renderList.add(auxLayers.get(0));
		}

		if (mainLayer != null) {
			renderList.add(mainLayer);
		}
		if (nextLayer != null) {
			renderList.add(nextLayer);
		}
		if (overlay != null) {
			renderList.add(overlay);
		}
	}

	/**
	 * Place pinned layers
	 */
	protected void applyPinnedLayers() {
		// Pinned layers are moved to the end of every list, removing them first so none appears
		// twice. In groups they go just before nextLayer so it stays last: [prev, main, next] with
		// pinned P becomes [prev, main, P, next]; selectLayerAt's offset arithmetic depends on
		// this layout.
		if (pinnedLayers.size() > 0) {
			drawList.removeAll(pinnedLayers);
			drawList.addAll(pinnedLayers);
			renderList.removeAll(pinnedLayers);
			renderList.addAll(pinnedLayers);
			for (int i = 0; i < layerGroups.size(); i++) {
				boolean nxtExists = layerGroups.get(i).remove(nextLayer);
				layerGroups.get(i).removeAll(pinnedLayers);
				layerGroups.get(i).addAll(pinnedLayers);
				if (nxtExists) {
					layerGroups.get(i).add(nextLayer);
				}
			}
		}
	}

	/***
	 * Prepare layers and rendering parameters
	 */
	public void prepareRender() {

		// applyPinnedLayers must come after the list and group builders because it reorders what
		// they produce.
		buildDrawList();
		buildRenderList();
		buildTracks();
		buildLayerGroups();
		applyPinnedLayers();

		// The renderer is created once and reused until releaseResources clears it.
		if (renderer == null) {
			renderer = new GPUImageFilterGroup()/*fork*/;
		}
		// The draw list is handed to the renderer and processed by ifNeedInit() before the render
		// list replaces it.
		renderer.setLayers(drawList);
		renderer.ifNeedInit();
		renderer.setLayers(renderList);
	}

	/**
	 * @return a random type with an ordinal from 3 to 8
	 */
	private TransitionType randomType() {

		// Math.random()*10 is in [0,10), %6 gives [0,6) and +3 with truncation gives 3..8; e.g.
		// 0.75 → 7.5 → 1.5 → 4.5 → ordinal 4. Falls back to the first value if no ordinal below
		// Count matches.
		int ordinal = (int) ((Math.random() * 10) % 6 + 3);
		for (int n = 0; n < TransitionType.Count.ordinal(); n++) {
			if (ordinal == TransitionType.values()[n].ordinal()) {
				return TransitionType.values()[n];
			}
		}
		return TransitionType.values()[0];
	}

	/**
	 * Build the tracks for transitions
	 */
	protected void buildTracks() {
		// Tracks are built once: later calls return here until releaseResources nulls
		// primaryTrack, so changes to durations or type need a reset to take effect.
		if (primaryTrack != null) {
			return;
		}
		long duration = totalDuration;
		// Example: total 16000, transitionDuration 1000, segmentCount 3 leaves 15000, giving
		// segmentDuration 5000.
		if (nextLayer != null) {
			duration -= transitionDuration;
		}

		if (segmentCount != 0) {
			segmentDuration = duration / segmentCount;
		}

		if(transitionType == TransitionType.OFF) {
			overlap = 0;
		}else {
			// Example: 5000 gives overlap 625; 400 is not above 400, so it gives 400/4 = 100.
			overlap = (segmentDuration > 400 ? segmentDuration / 8 : segmentDuration / 4);
		}

		if (overlayTrack == null) {
			overlayTrack = new Track();
		}

		// The overlay track animates from 0 to 1 over the last transitionDuration ms and targets
		// nextLayer.
		overlayTrack.reset();
		Keyframe fadeIn = new Keyframe();
		fadeIn.startTime = totalDuration - transitionDuration;
		fadeIn.endTime = totalDuration;
		fadeIn.type = 8;
		fadeIn.startValue = 0f;
		fadeIn.endValue = 1f;
		overlayTrack.addKeyframe(fadeIn);

		if (primaryTrack == null) {
			primaryTrack = new Track();
		}
		if (secondaryTrack == null) {
			secondaryTrack = new Track();
		}

		primaryTrack.reset();
		secondaryTrack.reset();
		ranges.clear();

		// add keyframes for transition
		chosenTypes = new TransitionType[Math.max(0, segmentCount - 1)];
		// Preset keyframes are used as they are, so keyframes must be non-null for this type.
		if (transitionType == TransitionType.ONE_LOVE) {
			for (int i = 0; i < keyframes.length; i++) {
				primaryTrack.addKeyframe(keyframes[i]);
			}
		} else {
			// Boundary i sits at segmentDuration*(i+1) with a window of ±overlap; with 5000 and
			// 625, boundary 0 spans 4375..5625.
			for (int i = 0; i < segmentCount - 1; i++) {
				Keyframe k1 = new Keyframe();
				Keyframe k2 = new Keyframe();
				Keyframe k3 = new Keyframe();
				Keyframe k4 = new Keyframe();
				TransitionType type = transitionType;
				if (type == TransitionType.SHUFFLE) {
					// A preset shuffle type is used when the array reaches index i; otherwise a
					// random type is chosen for that boundary.
					if ((shuffleTypes != null) && (shuffleTypes.length >= i + 1)) {
						chosenTypes[i] = shuffleTypes[i];
					} else {
						chosenTypes[i] = randomType();
					}
					type = chosenTypes[i];
				} else {
					chosenTypes[i] = transitionType;
				}

				switch (type) {
				// The primary track gets two keyframes rising from 0 to 1 over the window while
				// the secondary falls from 1 to 0.
				case POP:
					k1.startTime = segmentDuration * (i + 1) - overlap;
					k1.endTime = segmentDuration * (i + 1) + overlap;
					k1.startValue = 0f;
					k1.endValue = 1f;
					k1.type = 3;
					primaryTrack.addKeyframe(k1);

					k3.startTime = segmentDuration * (i + 1) - overlap;
					k3.endTime = segmentDuration * (i + 1) + overlap;
					k3.startValue = 0f;
					k3.endValue = 1f;
					k3.type = 8;
					primaryTrack.addKeyframe(k3);

					k2.startTime = segmentDuration * (i + 1) - overlap;
					k2.endTime = segmentDuration * (i + 1) + overlap;
					k2.startValue = 1f;
					k2.endValue = 0f;
					k2.type = 3;
					secondaryTrack.addKeyframe(k2);

					ranges.add(new Span(segmentDuration * (i + 1) - overlap, segmentDuration * (i + 1) + overlap));
					break;

				// The primary track moves from 2 to 0 while the secondary moves from 0 to -2 over
				// the same window.
				case PUSH:
					k1.startTime = segmentDuration * (i + 1) - overlap;
					k1.endTime = segmentDuration * (i + 1) + overlap;
					k1.startValue = 2f;
					k1.endValue = 0f;
					k1.type = 4;
					primaryTrack.addKeyframe(k1);

					k2.startTime = segmentDuration * (i + 1) - overlap;
					k2.endTime = segmentDuration * (i + 1) + overlap;
					k2.startValue = 0f;
					k2.endValue = -2f;
					k2.type = 4;
					secondaryTrack.addKeyframe(k2);

					ranges.add(new Span(segmentDuration * (i + 1) - overlap, segmentDuration * (i + 1) + overlap));
					break;
				// Like PUSH on the primary track, but the secondary track falls from 1 to 0 with
				// type 3.
				case FLOP:
					k2.startTime = segmentDuration * (i + 1) - overlap;
					k2.endTime = segmentDuration * (i + 1) + overlap;
					k2.startValue = 1f;
					k2.endValue = 0f;
					k2.type = 3;
					secondaryTrack.addKeyframe(k2);

					k1.startTime = segmentDuration * (i + 1) - overlap;
					k1.endTime = segmentDuration * (i + 1) + overlap;
					k1.startValue = 2f;
					k1.endValue = 0f;
					k1.type = 4;
					primaryTrack.addKeyframe(k1);

					ranges.add(new Span(segmentDuration * (i + 1) - overlap, segmentDuration * (i + 1) + overlap));
					break;
				// Like FLOP, but the secondary track only falls from 1 to 0.5 with type 8.
				case COVER:
					k2.startTime = segmentDuration * (i + 1) - overlap;
					k2.endTime = segmentDuration * (i + 1) + overlap;
					k2.startValue = 1f;
					k2.endValue = 0.5f;
					k2.type = 8;
					secondaryTrack.addKeyframe(k2);

					k1.startTime = segmentDuration * (i + 1) - overlap;
					k1.endTime = segmentDuration * (i + 1) + overlap;
					k1.startValue = 2f;
					k1.endValue = 0f;
					k1.type = 4;
					primaryTrack.addKeyframe(k1);

					ranges.add(new Span(segmentDuration * (i + 1) - overlap, segmentDuration * (i + 1) + overlap));
					break;
				// Only the primary track is animated; the secondary track is untouched.
				case DISSOLVE:
					k1.startTime = segmentDuration * (i + 1) - overlap;
					k1.endTime = segmentDuration * (i + 1) + overlap;
					k1.startValue = 0f;
					k1.endValue = 1f;
					k1.type = 8;
					primaryTrack.addKeyframe(k1);
					ranges.add(new Span(segmentDuration * (i + 1) - overlap, segmentDuration * (i + 1) + overlap));
					break;

				// Unlike the other types, the window is one-sided, ending at the boundary.
				// Example: segmentDuration 5000, overlap 625 gives overlapScale 0.3/5625*625 ≈
				// 0.033. Primary values alternate between 1.0 and 1.3 from segment to segment.
				case FLICK: {
					float overlapScale = 0.3f / (segmentDuration + overlap) * overlap;

					if (i == 0) {
						k1.startTime = 0;
						k1.startValue = 1f;
						k1.endValue = 1.3f - overlapScale;
					} else {
						k1.startTime = segmentDuration * i - overlap;
						k1.startValue = (i % 2 == 0) ? 1.0f : 1.3f;
						k1.endValue = (i % 2 == 0) ? 1.3f - overlapScale : 1.0f + overlapScale;
					}
					k1.endTime = segmentDuration * (i + 1) - overlap;
					k1.type = 3;

					primaryTrack.addKeyframe(k1);

					k2.startTime = segmentDuration * (i + 1) - overlap;
					k2.endTime = segmentDuration * (i + 1);
					k2.type = 3;
					if (i == 0) {
						k2.startValue = 1.3f - overlapScale;
						k2.endValue = 1.3f;
					} else {
						k2.startValue = (i % 2 == 0) ? 1.3f - overlapScale : 1.0f + overlapScale;
						k2.endValue = (i % 2 == 0) ? 1.3f : 1.0f;
					}
					k2.type = 3;
					secondaryTrack.addKeyframe(k2);

					// After the final boundary an extra primary keyframe runs to the end of the
					// last segment at segmentDuration*(i+2).
					if (i == (segmentCount - 2)) {
						// the last one
						Keyframe lastKf = new Keyframe();
						lastKf.startTime = segmentDuration * (i + 1) - overlap;
						lastKf.endTime = segmentDuration * (i + 2);
						lastKf.startValue = (i % 2 == 0) ? 1.3f : 1.0f;
						lastKf.endValue = (i % 2 == 0) ? 1.0f : 1.3f;
						lastKf.type = 3;
						primaryTrack.addKeyframe(lastKf);
					}

					k3.startTime = segmentDuration * (i + 1) - overlap;
					k3.endTime = segmentDuration * (i + 1);
					k3.startValue = 0f;
					k3.endValue = 1f;
					k3.type = 8;
					primaryTrack.addKeyframe(k3);
					ranges.add(new Span(segmentDuration * (i + 1) - overlap, segmentDuration * (i + 1)));
					break;
				}

				// Any other type adds no keyframes and no range, so isTransitioning reports
				// nothing for that boundary.
				default:
					break;
				} // switch
			}
		}

		// Targets are set after keyframes are added; each track drives exactly one layer.
		if (auxLayers.size() != 0) {
			secondaryTrack.setTarget(auxLayers.get(0));
		}

		if (mainLayer != null) {
			primaryTrack.setTarget(mainLayer);
		}
		if (nextLayer != null) {
			overlayTrack.setTarget(nextLayer);
		}
	}

	/**
	 * Attach the external resources
	 *
	 * @param _res the resources
	 */
	public void attachResources(GlSurface _res) {
		resources = _res;
		// The overlay is created only when a non-zero raw id exists for the overlay key; resources
		// must be non-null.
		if (resources.getRawResourceId(GPUImageOverlayFilter.OVERLAY) != 0) {
			overlay = new GPUImageOverlayFilter();
			overlay.setOverlay(context.getResources().openRawResource(resources.getRawResourceId(GPUImageOverlayFilter.OVERLAY)));
		}
	}

	/**
	 * @param _ts time stamp in ms
	 * @return whether in transition time range
	 */
	public boolean isTransitioning(long _ts) {
		if (transitionType == TransitionType.OFF) {
			return false;
		}
		// Rejects times at or after the last boundary plus overlap before scanning; with 5000, 3
		// segments and 625 that limit is 10625. Spans are half-open.
		if (_ts >= segmentDuration * (segmentCount - 1) + overlap) {
			return false;
		}

		for (Span s : ranges) {
			if (_ts >= s.startTime && _ts < s.endTime) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param _ts time stamp in ms
	 * @return the renderer set up with the layer group for that time
	 */
	public GPUImageFilterGroup selectLayerAt(long _ts) {
		if (transitionType != TransitionType.ONE_LOVE) {
			int index;
			// The closing-fade group wins whenever nextLayer exists and the time is within the
			// last transitionDuration ms. ONE_LOVE skips group switching and keeps whatever layers
			// the renderer already holds. prepareRender must have run, or the group lookup fails
			// on an empty list.
			if (_ts >= totalDuration - transitionDuration && nextLayer != null) {
				currentLayers = layerGroups.get(1);
				index = 1;
			} else {
				if (isTransitioning(_ts)) {
					currentLayers = layerGroups.get(2);
				} else {
					currentLayers = layerGroups.get(3);
				}
				index = 0;
			}

			if (pinnedLayers != null && pinnedLayers.size() > 0) {
				// Points at the layer just before the pinned block, subtracting one more for the
				// trailing nextLayer in group 1; e.g. [prev, main, P, next] gives 4-1-2 = 1, and
				// [prev, aux, main, P] gives 4-1-1 = 2, both mainLayer.
				offset = currentLayers.size() - pinnedLayers.size() - ((index == 0) ? 1 : 2);
			}
			renderer.setLayers(currentLayers);
		}

		// update the tracks and their keyframes
		if (primaryTrack != null) {
			// Tracks are null before prepareRender and after reset, so these checks let the call
			// still return the renderer.
			primaryTrack.apply(_ts);
		}

		if (secondaryTrack != null) {
			secondaryTrack.apply(_ts);
		}

		if (overlayTrack != null) {
			overlayTrack.apply(_ts);
		}

		return renderer;
	}

	/**
	 * Draw the layers
	 *
	 * @param _width framebuffer size
	 * @param _height framebuffer size
	 */
	public void draw(int _width, int _height) {
		// Restores the full render list over the group chosen by selectLayerAt; renderer must be
		// non-null.
		int prog = renderer.getProgram();
		GLES20.glUseProgram(prog);
		renderer.setLayers(renderList);
		renderer.onOutputSizeChanged(_width, _height);
	}

	/**
	 * Release all the resources
	 */
	private void releaseResources() {
		// Nulling the tracks lets the next buildTracks rebuild them; pinned layers, transition
		// settings and ranges are kept.
		renderList.clear();
		layerGroups.clear();
		
		if(renderer != null) {
			// The draw list is handed back before reset() so the renderer releases those layers as
			// well.
			renderer.setLayers(drawList);
			renderer.reset();
		}
		
		drawList.clear();
		overlay = null;

		if (secondaryTrack != null) {
			secondaryTrack.reset();
		}
		if (primaryTrack != null) {
			primaryTrack.reset();
		}
		if (overlayTrack != null) {
			overlayTrack.reset();
		}

		secondaryTrack = null;
		overlayTrack = null;
		primaryTrack = null;
		renderer = null;
		mainLayer = null;
		auxLayers.clear();
		nextLayer = null;
		prevLayer = null;
	}

	/**
	 * @return the time marks
	 */
	public TimeMark[] getTimeMarks() {
		return timeMarks;
	}

	/**
	 * @param _index segment index
	 * @return time mark
	 */
	public long timeOfIndex(int _index, boolean _exact) {

		// With time marks, an index that matches no mark yields 0. Otherwise, for example, index 2
		// with 5000 and overlap 625 gives 9375, or 10000 when exact, and index 0 is clamped from
		// -625 to 0.
		if (timeMarks != null && timeMarks.length > 0) {
			for (int i = 0; i < timeMarks.length; i++) {
				if (_index == timeMarks[i].index) {
					return timeMarks[i].start;
				}
			}
			return 0;
		}
		return Math.max(0, _index * segmentDuration - (_exact ? 0 : overlap));
	}

	/**
	 * @param _ts timestamp
	 * @param _exact whether the exact time range is used
	 * @return segment index that _ts fall in
	 */
	public int indexOfTime(long _ts, boolean _exact) {
		// The exact path reads exactTimeMarks in step with timeMarks with an inclusive end, so it
		// must be at least as long; the other path uses half-open ranges.
		if (timeMarks != null && timeMarks.length > 0) {
			for (int i = 0; i < timeMarks.length; i++) {
				if (_exact && exactTimeMarks != null) {
					if (_ts >= exactTimeMarks[i].start && _ts <= exactTimeMarks[i].end) {
						return exactTimeMarks[i].index;
					}

				} else if (_ts >= timeMarks[i].start && _ts < timeMarks[i].end) {
					return timeMarks[i].index;
				}
			}

			// A time past the last mark maps to the last index; a time before or between marks
			// gives -1.
			if (_ts >= timeMarks[timeMarks.length - 1].end) {
				return timeMarks[timeMarks.length - 1].index;
			} else {
				return -1;
			}
		}
		// Non-exact lookup counts a boundary window as the next segment: 4400 with overlap 625
		// gives (4400+625)/5000 = 1. Results are capped at segmentCount-1.
		int segmentIndex = (int) ((_ts + (_exact ? 0 : overlap)) / segmentDuration);
		if (segmentIndex >= segmentCount) {
			segmentIndex = segmentCount - 1;
		}
		return segmentIndex;
	}

	/**
	 * Reset the tracks
	 */
	public void reset() {
		// Clearing keyframes means a ONE_LOVE transition needs them supplied again before the next
		// prepareRender.
		releaseResources();
		timeMarks = null;
		keyframes = null;
	}

	public void setTotalDuration(long _duration) {
		totalDuration = _duration;
	}

	public void setShuffleTypes(TransitionType[] _types) {
		shuffleTypes = _types;
	}

	public void setTransitionType(TransitionType _type) {
		transitionType = _type;
	}

	public void setSegmentCount(int _segmentCount) {
		segmentCount = _segmentCount;
	}

	/**
	 * @return priority
	 */
	public int getPriority() {
		// The base transition always reports priority 0.
		return 0;
	}

}
