/*
 * Checks FilterCatalog's built-in groups and lookups, and how FilterProvider turns a chosen local
 * or downloaded filter into a list of GPUImage filters. It also checks that FilterManager drops a
 * selected pack that cannot be rendered, and a few computations of the face and eye-makeup GPU
 * filters. The glitch test changes the type on the filter info the provider holds and calls
 * createFilters again, so the chain must be built from that object's current state on each call.
 */
package com.bravonex.imagelib.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Bundle;
import com.bravonex.imagelib.filter.filterinfo.CloudFilterInfo;
import com.bravonex.imagelib.filter.filterinfo.LocalFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import java.util.List;
import jp.co.cyberagent.android.gpuimage.GPUImageGlitch2Filter;
import jp.co.cyberagent.android.gpuimage.GPUImageGlitch3Filter;
import jp.co.cyberagent.android.gpuimage.GPUImageGlitchFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayLineFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The built-in catalog and how a chosen filter becomes its GPU chain. */
@RunWith(RobolectricTestRunner.class)
public class FilterRulesTest {
    private final Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);

    @Test
    public void catalogListsTheBuiltInGroupsInDisplayOrderAndMapsFilterIdsToThem() {
        FilterCatalog catalog = new FilterCatalog();
        // Ids are collected in array order, so the assertion checks display order and not just
        // membership.
        long[] ids = new long[catalog.groups.length];
        for (int i = 0; i < ids.length; i++) ids[i] = catalog.groups[i].getId();
        org.junit.Assert.assertArrayEquals(new long[] {20, 22, 21, 1, 2, 4, 5, 6, 3}, ids);
        assertEquals(20L, catalog.getDefaultGroup().getId());
        assertEquals(121, catalog.getPreviewFilter(20).category);
        assertEquals(22, FilterCatalog.getGroupIdOfFilter(145));
        // A filter id outside every group maps to 0 rather than throwing.
        assertEquals(0, FilterCatalog.getGroupIdOfFilter(999));

        FilterGroupInfo reduced = new FilterCatalog(3).getDefaultGroup();
        assertEquals(1L, reduced.getId()); // variant 3 has no group 20: the first group stands in
    }

    @Test
    public void aCatalogOfAnotherVariantBuiltLaterLeavesTheFirstCatalogsPreviews() {
        FilterCatalog catalog = new FilterCatalog();
        int preview = catalog.getPreviewFilter(1).category;
        // Built only for its effect on any state the catalogs share; the first catalog's preview
        // for group 1 must stay the same.
        new FilterCatalog(3);
        assertEquals(preview, catalog.getPreviewFilter(1).category);
    }

    @Test
    public void theOriginalFilterAppliesNothing() {
        FilterProvider provider = new FilterProvider(RuntimeEnvironment.getApplication());
        provider.setFilterInfo(new LocalFilterInfo(0, 0, 0, 7));
        // The original filter yields an empty list, not a pass-through filter.
        assertTrue(provider.createFilters(photo).isEmpty());
    }

    @Test
    public void aDownloadedGlitchFilterTakesItsOffsetFromTheSlider() {
        CloudFilterInfo glitch = new CloudFilterInfo();
        glitch.type = FilterProvider.CLOUD_GLITCH;
        glitch.extras = new Bundle();
        FilterProvider provider = new FilterProvider(RuntimeEnvironment.getApplication());
        provider.setFilterInfo(glitch);
        // The offset is set before createFilters, which has to read it when building the glitch
        // filter.
        provider.setValue(EffectParam.ParamKey.GLITCH_OFFSET, 40);
        List<GPUImageFilter> chain = provider.createFilters(photo);
        assertEquals(1, chain.size());
        assertTrue(chain.get(0) instanceof GPUImageGlitchFilter);

        // The same info object is reused: only its type changes between calls, and each call
        // builds a new chain from it.
        glitch.type = FilterProvider.CLOUD_GLITCH2; // shader assets: glsl/glitch2, glitch3, grayline
        assertTrue(provider.createFilters(photo).get(0) instanceof GPUImageGlitch2Filter);
        glitch.type = FilterProvider.CLOUD_GLITCH3;
        assertTrue(provider.createFilters(photo).get(0) instanceof GPUImageGlitch3Filter);
        glitch.type = FilterProvider.CLOUD_SCREEN_GRAYLINE;
        // The gray-line type puts another filter first, so the gray-line filter sits at index 1.
        assertTrue(provider.createFilters(photo).get(1) instanceof GPUImageGrayLineFilter);

        glitch.type = 99; // a type no factory knows
        // An unknown type gives an empty chain instead of an exception.
        assertTrue(provider.createFilters(photo).isEmpty());
    }

    @Test
    public void aChosenPackThatIsNotOnTheDeviceIsDroppedInsteadOfRendered() throws Exception {
        org.json.JSONObject json = new org.json.JSONObject("{\"id\":77,\"pkgName\":\"gone\",\"version\":1}");
        // A pack whose package name matches nothing installed on the test device.
        FilterGroupInfo pack = FilterGroupInfo.parseJsonForFilterGroupInfo(json, null, false);
        CloudFilterInfo chosen = new CloudFilterInfo();
        chosen.type = FilterProvider.CLOUD_SKIN_SMOOTH;
        pack.setSelFilterInfo(chosen);
        // FilterManager.INSTANCE is shared across tests, so the reset checked below also keeps
        // this pack out of them.
        FilterManager.INSTANCE.setGroupInfo(pack);
        assertTrue(FilterManager.INSTANCE.hasActiveFilter());

        assertEquals(null, com.bravonex.app.filter.FilterHelper.createCurrentFilter(RuntimeEnvironment.getApplication()));
        assertEquals(null, FilterManager.INSTANCE.getGroupInfo()); // reset, so later saves render nothing
        org.junit.Assert.assertFalse(FilterManager.INSTANCE.hasActiveFilter());
    }

    @Test
    public void aNormalOverlayHueFilterRunsEachStepOnce() {
        CloudFilterInfo info = new CloudFilterInfo();
        info.type = FilterProvider.CLOUD_NORMAL_OVERLAY_HUE;
        info.extras = new Bundle();
        // Hue and saturation are given as strings in the extras.
        info.extras.putString("hue", "10");
        info.extras.putString("saturation", "0");
        FilterProvider provider = new FilterProvider(RuntimeEnvironment.getApplication());
        provider.setFilterInfo(info);
        List<GPUImageFilter> chain = provider.createFilters(photo);
        assertEquals(5, chain.size()); // saturation, hue, curve, overlay, normal: the curve was in it twice
        // Comparing with a set built from the chain checks that no entry repeats, not only the
        // count.
        assertEquals(5, new java.util.HashSet<>(chain).size());
    }

    @Test
    public void aFaceFilterKeepsTheRadiiItWasGivenWhenItStarts() {
        // The test keeps these arrays and reads them after onInitialized, so it checks the very
        // values the filter was constructed with.
        float[] radius = new float[16];
        float[] jaw = new float[4];
        radius[0] = 0.1f;
        jaw[0] = 0.2f;
        jp.co.cyberagent.android.gpuimage.GPUImageEffectFaceFilter face = new jp.co.cyberagent.android.gpuimage.GPUImageEffectFaceFilter(
                radius, jaw, new float[32], new float[32], new float[16], new float[4]);
        face.onInitialized();
        assertEquals(0.1f, radius[0], 0f); // the zero base made them 0
        assertEquals(0.2f, jaw[0], 0f);
    }

    @Test
    public void aLevelEyesBrowPointDropsStraightOntoTheCornersLine() {
        // 82 face points, all at the origin except those set below; the drawable is built for a
        // 200x200 frame.
        android.graphics.PointF[] p = new android.graphics.PointF[82];
        for (int i = 0; i < p.length; i++) p[i] = new android.graphics.PointF();
        p[79].set(20, 100); p[58].set(40, 100); p[38].set(40, 60); p[59].set(60, 90); p[75].set(80, 85); p[60].set(100, 90);
        p[42].set(130, 60); p[61].set(120, 100); p[62].set(100, 110); p[76].set(80, 115); p[63].set(60, 110); p[81].set(30, 140);
        float[] mesh = new jp.co.cyberagent.android.gpuimage.gles.customdrawables.PGEyeMakeupDrawable2d(
                jp.co.cyberagent.android.gpuimage.gles.customdrawables.PGEyeMakeupDrawable2d.TYPE.RIGHT, p, 200, 200).getDebugVertexArray(null);
        boolean found = false; // (130,100): brow point 42 dropped onto the corners' line y = 100, i.e. (0.3, 0)
        // The vertex array holds x,y pairs; found stays true once any pair matches within 1e-4.
        for (int i = 0; i < mesh.length; i += 2) found |= Math.abs(mesh[i] - 0.3f) < 1e-4f && Math.abs(mesh[i + 1]) < 1e-4f;
        assertTrue(found);
    }

    @Test
    public void anUprightFaceKeepsItsWarpStrengthFrameAfterFrame() {
        float[] delta = new float[16];
        float[] jaw = new float[4];
        delta[0] = 0.02f;
        jaw[0] = 0.1f;
        // delta and jaw are the last two constructor arrays, and the test reads them back after
        // the calls to see what the filter wrote into them.
        jp.co.cyberagent.android.gpuimage.GPUImageEffectFaceFilter face = new jp.co.cyberagent.android.gpuimage.GPUImageEffectFaceFilter(
                new float[16], new float[4], new float[32], new float[32], delta, jaw);
        face.onOutputSizeChanged(1000, 2000); // aspect 2
        face.setFaceDegree(0, 0f);
        // Two frames at the same angle before the check, so a change that builds up from frame to
        // frame shows in the result.
        face.setFaceDegree(0, 0f); // the next frame
        assertEquals(0.01f, delta[0], 1e-6f); // was 0.005, halved again each frame
        assertEquals(0.16f, jaw[0], 1e-6f);
    }
}
