package com.bravonex.app.release

import com.bravonex.app.R
import com.bravonex.app.common.PhotoLayoutResources
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The scrapbook's fs-layout files: one placed photo per entry, read into the loader's shapes. */
@RunWith(RobolectricTestRunner::class)
class FreeLayoutFileTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun eachPhotoEntryGivesItsCentreSizeAndAngle() {
        val shapes = BitmapLoader.getInstance().loadLayout(context, PhotoLayoutResources.getInstance().layout1_5[0], 5)

        assertEquals(5, shapes.size)
        assertEquals(16.7f, shapes[0].points[0].x, 0.001f)
        assertEquals(75f, shapes[4].points[0].y, 0.001f)
        assertEquals(0.32f, shapes[2].strokeWidth, 0.001f)
        assertEquals(-6, shapes[0].mode)
        assertEquals(6, shapes[1].mode)
    }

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
