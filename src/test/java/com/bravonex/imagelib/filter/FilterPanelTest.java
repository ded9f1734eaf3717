/*
 * Builds a FilterPanel with a host that ignores its callbacks, binds filter groups with saved
 * parameters, and checks what the strength slider shows and what it writes back.
 */
package com.bravonex.imagelib.filter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.SeekBar;
import com.bravonex.imagelib.R;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.filter.filterinfo.LocalFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The strength slider of a glitch group: its offset, the blend kept full. */
@RunWith(RobolectricTestRunner.class)
public class FilterPanelTest {
    /**
     * Every callback is a no-op because the test reads the panel's state directly; the adapter's
     * setIcon is emptied so binding loads no icon images.
     */
    private final FilterPageProvider host = new FilterPageProvider() {
        @Override public void onClose() { }
        @Override public void onFilterSelected() { }
        @Override public void onStrengthChanged() { }
        @Override public String getTitle() { return null; }
        @Override public FilterInfoAdapter createAdapter(FilterGroupInfo group, Context context) {
            return new FilterInfoAdapter(group, context) {
                @Override public void setIcon(ImageView iconView, IFilterInfo filterInfo) { }
            };
        }
    };

    /**
     * Two local filters with the second one selected, so the panel binds to a filter other than
     * the first.
     */
    private FilterGroupInfo group(int id) {
        LocalFilterInfo[] filters = {new LocalFilterInfo(0, 0, 0, 1), new LocalFilterInfo(5, 0, 0, 2)};
        FilterGroupInfo group = new FilterGroupInfo(0, 0, 0, filters, id);
        group.setSelFilterInfo(filters[1]);
        return group;
    }

    @Test
    public void aGlitchGroupsSliderMovesItsOffsetAndKeepsFullBlend() {
        FilterPanel panel = new FilterPanel(RuntimeEnvironment.getApplication(), host);
        SeekBar slider = panel.findViewById(R.id.photocolor_seek_bar);
        Bundle saved = new Bundle();
        saved.putFloat(EffectParam.ParamKey.GLITCH_OFFSET.name(), 30.9f);
        // Group 139 is this test's glitch group, so its slider shows the saved offset rather than
        // a blend.
        panel.bindGroup(group(139), saved);
        assertEquals(30, slider.getProgress()); // the stored offset, cut to a whole step

        // Setting progress from code still notifies the SeekBar's listener, so the panel's offset
        // follows it.
        slider.setProgress(60);
        assertEquals(60f, panel.getFloatParam(EffectParam.ParamKey.GLITCH_OFFSET), 0f);
        assertEquals(100, panel.getAlphaProgress());

        // The same panel and slider are reused, so binding another group must reset the slider
        // from that group.
        panel.bindGroup(group(24), new Bundle()); // another group with no stored blend: 80
        assertEquals(80, slider.getProgress());
    }
}
