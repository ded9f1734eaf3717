package com.bravonex.baselib.stat;

import android.app.Application;

import com.bravonex.app.infoc.InfocManager;
import com.bravonex.app.infoc.InfocReporter;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.stat.event.PageOperationEvent;
import com.bravonex.baselib.stat.event.StatsEvent;
import com.bravonex.testing.StandIn;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StatReportTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        TheApplication.init(app);
    }

    @Test
    public void statsEventReachesTheReporterWithItsFields() {
        new StatsEvent(StatsEvent.Module.SETTING, StatsEvent.Action.CLICK,
                StatsEvent.Function.SHARE_VIA, StatsEvent.Position.POSTER).send();

        JsonObject params = StandIn.request("/v1/infoc", "data",
                "feature=3&act=2&net_yn=1&portal=2&keyfeature=5").getAsJsonObject("params");
        assertEquals("StatsEvent", params.get("table").getAsString());
        assertEquals(InfocManager.getInstance().getChannel(), params.get("channel").getAsString());
    }

    @Test
    public void installSourceIsReportedAndTravelsWithLaterRecords() {
        InfocReporter.getInstance().report("ads campaign");
        StandIn.request("/v1/infoc", "data", "utm_source=ads+campaign");
        assertEquals("ads campaign", InfocManager.getInstance().getGPChannel());

        PageOperationEvent.sendPageOperation((byte) 4, (byte) 7, (byte) 1);
        JsonObject params = StandIn.request("/v1/infoc", "data", "pagetype=4&page=7&operation=1").getAsJsonObject("params");
        assertEquals("ads campaign", params.get("gp_channel").getAsString());
    }
}
