package com.bravonex.baselib.config;

import com.bravonex.app.config.ConfigReader;
import com.bravonex.app.AppStart;
import com.bravonex.testing.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @Test
    public void cloudCubesReplaceDefaultsOnceLoaded() {
        // the app loads the cubes at its start (CollageApplication), so only the loaded value is sure here
        AppStart.mainPage();
        StandIn.await(() -> ConfigReader.getInt("common_control", "video_editor_popup", 1) == 2);
        // the Firebase values fetched at the start are activated over the XML defaults (0), as the purchase report reads them
        StandIn.await(() -> RemoteConfigManager.getInstance().getLong("purchase_prediction_and") == 3);

        // of several cubes of a section, the first (by priority) that holds the key answers
        assertEquals("1", ConfigReader.getString("premiumplan", "splash_pay_pop", "0"));
        assertEquals("https://premium.example/business/premiumdetail/?id=103", RemoteConfigUtils.getPremiumDetailUrl()); // the US cube
        assertEquals("none", ConfigReader.getString("premiumplan", "month_id", "none"));
        // "1" is true for the plain reader, only "true" is for the one with a cube type
        assertTrue(ConfigReader.getBoolean("common_control", "use_server_http_cache", false));
        assertFalse(ConfigReader.getBoolean(3, "common_control", "use_server_http_cache", true));
    }
}
