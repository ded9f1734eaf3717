package com.bravonex.app.infoc.report;

import com.bravonex.app.cloud.share.newshare.ShareInfo;
import com.bravonex.app.release.EditorJobsTest;
import com.bravonex.testing.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EditStatsReportTest {

    /** A grid of two photos from the app's start, shared as the result page's preview card does. */
    @Test
    public void shareOfAGridEditReachesTheReporterWithTheEditorsState() throws Exception {
        EditorJobsTest.openEditor();
        EditStatsReport.send((byte) 42, new ShareInfo("/sdcard/out.jpg", 1));
        String data = StandIn.request("/v1/infoc", "table", "EditStatsReport")
                .getAsJsonObject("params").get("data").getAsString();
        // page type 4 (grid), a still image (format 2), the two photos, the ratio of the grid's
        // proportion, and the page type standing for the unset tool source
        assertTrue(data, data.startsWith("pagetype=4&format=2&source=0&act=42&"));
        assertTrue(data, data.contains("&video_nb=0&photo_nb=2&"));
        assertTrue(data, data.contains("&ratio=1&"));
        assertTrue(data, data.contains("&tool_source=4&"));
    }
}
