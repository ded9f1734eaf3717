package com.bravonex.app.release.text

import android.graphics.Path
import android.graphics.PointF
import com.bravonex.app.release.TextItem
import com.bravonex.baselib.common.TheApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** How a text is laid out: wrapped lines, along an arc (curve) or along a path. */
@RunWith(RobolectricTestRunner::class)
class TextLayoutTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TheApplication.init(app)
    }

    @Test
    fun typedTextWiderThanTheLimitWrapsThereAndKeepsItsCentre() {
        val item = TextItem(app, "short")
        item.setPosition(300f, 400f)
        item.updateText("tiny", 20)
        assertFalse(item.isWrapEnabled)

        val before = item.center
        item.updateText("a much longer line of text that the user typed", 20)
        val after = item.center
        item.adjustCenter(PointF(before[0], before[1]), PointF(after[0], after[1]))

        assertEquals(20f, item.wrapLength, 0f)
        assertEquals(before[0], item.center[0], 0.5f)
        assertEquals(before[1], item.center[1], 0.5f)
    }

    @Test
    fun curveBendsTheLineIntoASmallerBoxUntilAlmostACircle() {
        val item = TextItem(app, "curved text on an arc")
        val straight = item.itemWidth
        item.setCurve(300, true)
        assertNotNull(item.textPath)
        assertTrue(item.itemWidth < straight)
        val up = item.itemWidth to item.itemHeight
        item.setCurve(-300, true)
        assertEquals(up, item.itemWidth to item.itemHeight)
        // Nearly a full circle: the box is about square.
        item.setCurve(1000, true)
        assertEquals(item.itemWidth.toFloat(), item.itemHeight.toFloat(), 2f)
        item.setCurve(0, true)
        assertNull(item.textPath)
        assertEquals(straight, item.itemWidth)
    }

    @Test
    fun aPathReplacesTheCurveAndClearingItStraightensTheText() {
        val item = TextItem(app, "on a path")
        item.setCurve(300, true)
        val wave = Path().apply { moveTo(0f, 0f); lineTo(50f, 40f); lineTo(100f, 0f) }
        item.applySvg("wave", null, wave, true)

        assertTrue(item.isCurveLocked())
        assertEquals(0, item.curve)
        assertEquals("wave", item.selectedKey)
        assertNotNull(item.textPath)

        item.applySvg(null, null, null, true)
        assertNull(item.textPath)
        assertNull(item.selectedKey)
        assertFalse(item.hasSvg())
    }
}
