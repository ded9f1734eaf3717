/*
 * Checks grid layouts by photo count: the bundled lists loaded through LayoutResourcesViewModel,
 * the cell shapes BitmapLoader builds for one layout, and GridLayouts' lookup and reordering rules
 * on hand-built lists. The layout helper sets only the type, layout id and product id.
 */
package com.bravonex.app.grids

import com.bravonex.app.common.LayoutResourcesViewModel
import com.bravonex.app.release.BitmapLoader
import com.bravonex.app.release.ShapePath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The grid layouts of a photo count: the bundled lists, their cells and the lookup rules. */
@RunWith(RobolectricTestRunner::class)
class GridLayoutsTest {

    private fun layout(id: String, type: Int = 0, productId: String = "") =
            GridItemInfo(type = type, _layout_id = id, product_id = productId)

    @Test
    fun theBundledListsGiveEachCountItsLayoutsAndEachLayoutOneCellAPhoto() {
        val context = RuntimeEnvironment.getApplication()
        LayoutResourcesViewModel.loadLayouts(context)

        // A second argument of 3 gives five layouts, and grid_3_4 yields three cells; 16 below
        // gives an empty list.
        val layouts = LayoutResourcesViewModel.getGridLayouts(0, 3)

        assertEquals(5, layouts.size)
        val cells = BitmapLoader.getInstance().getShapeConfigList(context, layouts.getLayoutByPackage("grid_3_4"))
        assertEquals(3, cells.size)
        // one half on the left, the right half split in two: the upper right quarter
        val shape = ShapePath()
        // Cell 1 spans x 50 to 100 in rawPoints, while points are the same corners with 50 taken
        // off x, going top-left, top-right, bottom-right, bottom-left.
        BitmapLoader.getInstance().applyShapeConfig(shape, cells[1])
        assertEquals(listOf(50f, 0f, 50f, 50f), listOf(shape.minX, shape.minY, shape.maxX, shape.maxY))
        assertEquals(listOf(0f, 50f, 50f, 0f), shape.points.map { it.x })
        assertEquals(listOf(0f, 0f, 50f, 50f), shape.points.map { it.y })
        assertEquals(listOf(50f, 100f, 100f, 50f), shape.rawPoints.map { it.x })
        assertEquals(0, LayoutResourcesViewModel.getGridLayouts(0, 16).size)
    }

    @Test
    fun lookupsFallBackToTheFirstLayoutAndNextSkipsLockedPaidOnes() {
        val free = layout("a")
        val paid = layout("b", type = 5, productId = "pb")
        val last = layout("c")
        val layouts = GridLayouts(arrayListOf(free, paid, last))

        // A null or unknown package falls back to the first layout rather than null.
        assertSame(free, layouts.getLayoutByPackage(null))
        assertSame(free, layouts.getLayoutByPackage("missing"))
        assertSame(last, layouts.getLayoutByPackage("c"))
        // From a, paid b is skipped while pb is not owned, giving c; with pb owned, b comes next.
        // From the last layout, c, the search wraps to a.
        assertSame(last, layouts.getNextLayoutOf("a", null, false))
        assertSame(paid, layouts.getNextLayoutOf("a", setOf("pb"), false))
        assertSame(free, layouts.getNextLayoutOf("c", null, false))
        // Only the type-0 layouts are listed here, and an empty list answers with the shared
        // emptyLayout.
        assertEquals(listOf("a", "c"), layouts.freeLayouts)
        assertSame(GridLayouts.emptyLayout, GridLayouts(arrayListOf()).getLayout(0))
    }

    @Test
    fun layoutOrderMovesTheConfiguredLayoutOnceOnly() {
        val layouts = GridLayouts(arrayListOf(layout("com.gallevio.photogrid.layout.moment/2/old_05"),
                layout("x"), layout("y"), layout("z")))

        // The layout with the configured id ends up last, and a second call leaves that order
        // unchanged.
        layouts.applyLayoutOrder(2).applyLayoutOrder(2)

        assertEquals(listOf("x", "y", "z", "com.gallevio.photogrid.layout.moment/2/old_05"),
                layouts.layouts.map { it.layoutIdOrProductId })
        assertTrue(GridLayouts(arrayListOf(layout("q"))).applyLayoutOrder(4).size == 1)
    }
}
