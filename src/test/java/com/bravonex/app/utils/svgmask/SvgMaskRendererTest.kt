/*
 * Checks that buildMaskMap returns one mask per layout cell, keyed by the cell's note, plus one
 * for the default shape, keyed by resolveSvgPath(null). A readable SVG is drawn to a bitmap and
 * tagged with its cell's transform and the layout size, and a missing file falls back to the
 * bundled raw shape.
 */
package com.bravonex.app.utils.svgmask

import org.robolectric.RuntimeEnvironment
import com.bravonex.app.R
import com.bravonex.app.release.model3.CustomGridLayout
import com.bravonex.app.release.model3.CustomLayoutInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The custom-shape grid's masks: read from the layout's SVG files, or the bundled default. */
@RunWith(RobolectricTestRunner::class)
class SvgMaskRendererTest {

    /**
     * Cells from this helper share length 3, angle 0.5 and scale 0.4, so only the center and note
     * differ.
     */
    private fun cell(note: String, cx: Float, cy: Float) = CustomLayoutInfo(length = 3f, angle = 0.5f,
            center = arrayListOf(cx, cy), scale = 0.4f).also { it.note = note }

    @Test
    fun masksAreKeyedByFileOrDefaultAndCarryTheirCellTransform() {
        val file = File.createTempFile("mask", ".svg")
        file.writeText("""<svg xmlns="http://www.w3.org/2000/svg" width="50" height="100" viewBox="0 0 50 100"><rect width="50" height="100"/></svg>""")
        // The note names a .png, yet the mask comes from the .svg at the same path, as the
        // bitmap's size below shows.
        val pngName = file.path.replace(".svg", ".png")
        val layout = CustomGridLayout("p", arrayListOf(300, 200), arrayListOf(cell(pngName, 0.25f, 0.75f)))
        val renderer = SvgMaskRenderer(RuntimeEnvironment.getApplication())

        val masks = renderer.buildMaskMap(400, 400, layout)

        val fromFile = masks[pngName]!!
        assertEquals(0, fromFile.svgResource)
        // The float length 3f is carried as the Int 3, and the layout's 300x200 size travels with
        // the cell's transform.
        assertEquals(SvgMaskRenderer.SVGMaskConfig(0.4f, Pair(0.25f, 0.75f), 0.5f, 3, Pair(300, 200)), fromFile.config)
        // a 50x100 picture in a 400x400 target is fitted into 200x200: ratio 2, plus a 1 px margin
        assertEquals(102, fromFile.maskBitmap.width)
        assertEquals(202, fromFile.maskBitmap.height)
        val default = masks[renderer.resolveSvgPath(null)]!!
        assertEquals(R.raw.photo_koobecaf, default.svgResource)
        assertEquals(null, default.config)
        // Only the cell's mask and the default one exist.
        assertEquals(2, masks.size)
    }

    @Test
    fun anUnreadableMaskFileFallsBackToTheDefaultShape() {
        val layout = CustomGridLayout("p", arrayListOf(1, 1), arrayListOf(cell("/nonexistent/mask.svg", 0f, 0f)))
        val masks = SvgMaskRenderer(RuntimeEnvironment.getApplication()).buildMaskMap(40, 40, layout)

        assertEquals(R.raw.photo_koobecaf, masks["/nonexistent/mask.svg"]!!.svgResource)
    }
}
