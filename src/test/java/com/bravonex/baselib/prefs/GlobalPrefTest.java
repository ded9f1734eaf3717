package com.bravonex.baselib.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings go through the config provider as strings and come back typed; what doesn't parse gives the default. */
@RunWith(RobolectricTestRunner.class)
public class GlobalPrefTest {

    @Test
    public void typedValuesRoundTripAndUnparsableOnesGiveTheDefault() {
        AppPrefs prefs = AppPrefs.getInstance();
        prefs.putInt("i", 42);
        prefs.putLong("l", 1L << 40);
        prefs.putBoolean("b", true);
        prefs.putDouble("d", 0.5);
        prefs.putString("s", "x y/z");

        assertEquals(42, prefs.getInt("i", 0));
        assertEquals(1L << 40, prefs.getLong("l", 0));
        assertTrue(prefs.getBoolean("b", false));
        assertEquals(0.5, prefs.getDouble("d", 0), 0);
        assertEquals("x y/z", prefs.getString("s", ""));
        assertEquals(7, prefs.getInt("missing", 7));

        prefs.putString("n", "abc");
        assertEquals(7, prefs.getInt("n", 7));
        assertEquals(9L, prefs.getLong("n", 9L));
        assertFalse(prefs.getBoolean("n", true));
    }
}
