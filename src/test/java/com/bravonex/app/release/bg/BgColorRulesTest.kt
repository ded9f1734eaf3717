/*
 * Checks the colour panel's recent colours: after app init the stored list starts empty, and then
 * three colours are committed, one of them twice. Reading back after each step shows the newest
 * colour first, no repeats and at most two entries.
 */
package com.bravonex.app.release.bg

import com.bravonex.app.release.bgcolor.BgColorHelper
import com.bravonex.baselib.common.TheApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The colour panel keeps the two colours committed last, newest first, without repeats. */
@RunWith(RobolectricTestRunner::class)
class BgColorRulesTest {

    @Test
    fun committedColoursLeadTheSwatchesNewestFirstAndTwoAtMost() {
        TheApplication.init(RuntimeEnvironment.getApplication())
        assertEquals(listOf<Int>(), BgColorHelper.loadSelectedColors().colorList)
        BgColorHelper.selectColor(0xFF112233.toInt())
        BgColorHelper.selectColor(0xFF445566.toInt())
        // Committing 0xFF445566 a second time leaves two entries, not three.
        BgColorHelper.selectColor(0xFF445566.toInt())
        assertEquals(listOf(0xFF445566.toInt(), 0xFF112233.toInt()), BgColorHelper.loadSelectedColors().colorList)
        // A third distinct colour pushes out the oldest entry, 0xFF112233.
        BgColorHelper.selectColor(0xFF778899.toInt())
        assertEquals(listOf(0xFF778899.toInt(), 0xFF445566.toInt()), BgColorHelper.loadSelectedColors().colorList)
    }
}
