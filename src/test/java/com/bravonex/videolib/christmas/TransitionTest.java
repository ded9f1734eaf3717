package com.bravonex.videolib.christmas;

import static org.junit.Assert.assertEquals;

import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/** A transition between two clips, drawn frame by frame: its layers and their keyframes by time. */
@RunWith(RobolectricTestRunner.class)
public class TransitionTest {

    @Test
    public void popShowsTheNextClipGrowingInOverTheCutOnly() {
        BaseTransition pop = TransitionFactory.create(TransitionType.POP, RuntimeEnvironment.getApplication());
        pop.setTransitionType(TransitionType.POP);
        pop.setSegmentCount(2);
        pop.setTotalDuration(4000); // two clips of 2 s, the cut at 2 s blended over 1750..2250
        GPUImageFilter clip = new GPUImageFilter();
        GPUImageFilter previous = new GPUImageFilter();
        pop.setMainLayer(clip);
        pop.setAuxLayers(previous);
        pop.prepareRender();
        TimelineFilter timeline = new TimelineFilter(pop);
        timeline.init();

        assertEquals(1000, timeline.draw(0, null, null, 1000));
        assertEquals(Arrays.asList(clip), pop.renderer.getLayers());
        assertEquals(1f, clip.getAlpha(), 0.001f);
        assertEquals(0, timeline.sample(1000, true));

        assertEquals(2000, timeline.draw(0, null, null, 2000));
        assertEquals(Arrays.asList(previous, clip), pop.renderer.getLayers());
        assertEquals(0.5f, clip.getAlpha(), 0.001f); // half way in
        float[] corner = new float[4];
        Matrix.multiplyMV(corner, 0, clip.getModelMatrix(), 0, new float[]{1, 1, 0, 1}, 0);
        assertEquals(0.5f, corner[0], 0.001f); // at half its size
        Matrix.multiplyMV(corner, 0, previous.getModelMatrix(), 0, new float[]{1, 1, 0, 1}, 0);
        assertEquals(0.5f, corner[0], 0.001f); // the previous clip shrinking away
        assertEquals(1, timeline.sample(2000, true));

        assertEquals(1000, timeline.draw(0, null, null, 5000)); // playback loops
        assertEquals(true, timeline.isLoopedBack());
    }
}
