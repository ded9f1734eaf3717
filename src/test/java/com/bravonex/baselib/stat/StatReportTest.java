/*
 * Checks that app events reach the test app server under /v1/infoc as StatsEvent records: a grid
 * card tap on the main page, and an install source that later page-operation records then carry.
 * The server keeps the requests of earlier tests, so both tests match on a record's data field,
 * and the click test counts matches before it acts.
 */
package com.bravonex.baselib.stat;

import com.bravonex.app.AppStart;
import com.bravonex.app.MainPageActivity;
import com.bravonex.app.R;
import com.bravonex.app.infoc.InfocManager;
import com.bravonex.app.infoc.InfocReporter;
import com.bravonex.baselib.stat.event.PageOperationEvent;
import com.bravonex.stub.server.AppServer;
import com.bravonex.testing.StandIn;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StatReportTest {
    /**
     * The exact data string a grid-card click must produce; statsEvents compares it whole, so
     * field order matters as well as the values.
     */
    private static final String GRID_CLICK = "feature=2&act=2&net_yn=1&portal=1&keyfeature=1";

    /** The records of the StatsEvent table with these fields that the stand-in has received. */
    private static int statsEvents(String data) throws Exception {
        // Returns a count rather than a match so the caller can compare before and after, since
        // earlier tests may have logged the same data.
        int n = 0;
        for (JsonElement e : AppServer.requests("/v1/infoc")) {
            JsonObject params = e.getAsJsonObject().getAsJsonObject("params");
            n += params.has("data") && params.get("data").getAsString().equals(data)
                    && params.get("table").getAsString().equals("StatsEvent") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void gridCardClickReachesTheReporterWithItsFields() throws Exception {
        MainPageActivity main = AppStart.mainPage();
        // A baseline taken before the click, so the wait below looks for exactly one new record.
        int before = statsEvents(GRID_CLICK);
        main.findViewById(R.id.cvGrid).performClick();
        // The await condition cannot throw checked exceptions, so a failure inside statsEvents is
        // rethrown as AssertionError.
        StandIn.await(() -> {
            try {
                return statsEvents(GRID_CLICK) == before + 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JsonObject params = StandIn.request("/v1/infoc", "data", GRID_CLICK).getAsJsonObject("params");
        assertEquals(InfocManager.getInstance().getChannel(), params.get("channel").getAsString());
    }

    @Test
    public void installSourceIsReportedAndTravelsWithLaterRecords() {
        // The campaign name has a space, so the request below matches it form-encoded as a plus.
        InfocReporter.getInstance().report("ads campaign");
        StandIn.request("/v1/infoc", "data", "utm_source=ads+campaign");
        assertEquals("ads campaign", InfocManager.getInstance().getGPChannel());

        // Sent after the install source is reported, so this record must carry the stored value as
        // gp_channel.
        PageOperationEvent.sendPageOperation((byte) 4, (byte) 7, (byte) 1);
        JsonObject params = StandIn.request("/v1/infoc", "data", "pagetype=4&page=7&operation=1").getAsJsonObject("params");
        assertEquals("ads campaign", params.get("gp_channel").getAsString());
    }
}
