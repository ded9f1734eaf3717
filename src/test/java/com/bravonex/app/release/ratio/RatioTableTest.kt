/*
 * Checks the ratio lookup: id 4 gives width 4 before height 5, and unknown id 99 falls back to id
 * 2 with -1 sizes.
 */
package com.bravonex.app.release.ratio

import com.bravonex.app.R
import com.bravonex.app.release.RatioInfo
import org.junit.Assert.assertEquals
import org.junit.Test

class RatioTableTest {
    @Test
    fun ratiosAreWidthFirstAndAnUnknownIdFallsBackToTheOriginalRatio() {
        assertEquals(RatioInfo(4, R.drawable.photo_5ot4_noci, 4f, 5f), RatioTable.getRatioInfo(4))
        assertEquals(RatioInfo(2, R.drawable.photo_lanigiro_oitar_gmi, -1f, -1f), RatioTable.getRatioInfo(99))
    }
}
