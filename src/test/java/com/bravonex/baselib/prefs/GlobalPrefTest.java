package com.bravonex.baselib.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings go through the config provider as strings: what doesn't parse gives the default. */
@RunWith(RobolectricTestRunner.class)
public class GlobalPrefTest {

    @Test
    public void anUnparsableValueGivesTheDefault() {
        AppPrefs prefs = AppPrefs.getInstance();
        prefs.putString("n", "abc");
        assertEquals(7, prefs.getInt("n", 7));
        assertEquals(9L, prefs.getLong("n", 9L));
        assertFalse(prefs.getBoolean("n", true));
    }
}
