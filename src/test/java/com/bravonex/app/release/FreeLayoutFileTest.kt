package com.bravonex.app.release

import com.bravonex.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The scrapbook's fs-layout files, read into the loader's shapes: the fallbacks for more photos than entries and for a bad file. */
@RunWith(RobolectricTestRunner::class)
class FreeLayoutFileTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun moreCountThanEntriesRepeatsThemAsSeparateShapesAndABadFileCentresEveryPhoto() {
        val shapes = BitmapLoader.getInstance().loadLayout(context, R.xml.photo_1_2_tuoyal_sf, 3)
        assertEquals(shapes[0].points[0], shapes[2].points[0])
        assertNotSame(shapes[0].points[0], shapes[2].points[0])

        val fallback = BitmapLoader.getInstance().loadLayout(context, 0, 2)
        assertEquals(50f, fallback[1].points[0].x, 0f)
        assertEquals(0.5f, fallback[1].strokeWidth, 0f)
    }
}
