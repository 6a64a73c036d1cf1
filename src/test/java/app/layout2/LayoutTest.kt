/*
 * Runs ColumnLayout and RowLayout on fixed-size quads and checks where they place each child,
 * along with the size they report. It covers padding, spacing, centring, clamping to minimum and
 * maximum heights, end alignment within an explicit width, and a mirrored right-to-left row. Where
 * metrics are passed back in, the same object is filled again. Localizer.rightToLeft is global, so
 * the mirrored test resets it in a finally block.
 */
package app.layout2

import app.debug2.Localizer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Quad

@RunWith(RobolectricTestRunner::class)
class LayoutTest {

    /**
     * Quads give each child an exact size with no content of its own.
     */
    private fun quad(width: Float, height: Float): Quad = Quad().apply { setSize(width, height) }

    @Test
    fun columnStacksChildrenCentresThemAndDropsTheTrailingSpacing() {
        val layout = ColumnLayout()
        layout.spacing = 5f
        layout.paddingTop = 2f
        layout.horizontalAlignment = ColumnLayout.VERTICAL_ALIGN_CENTER
        val narrow = quad(30f, 20f)
        val wide = quad(50f, 20f)

        val metrics = layout.layout(arrayListOf<DisplayObject>(narrow, wide), null, null)

        // The first child sits at the top padding of 2, and the second at 2 + 20 + 5 = 27.
        assertEquals(2f, narrow.y)
        assertEquals(27f, wide.y)
        // The column is as wide as its widest child (50), so the narrow one is centred at (50 -
        // 30) / 2 = 10.
        assertEquals(10f, narrow.x)
        assertEquals(0f, wide.x)
        assertEquals(50f, metrics.width)
        // 2 + 20 + 5 + 20 = 47, with no spacing after the last child and no bottom padding.
        assertEquals(47f, metrics.height)
        assertEquals(47f, metrics.contentHeight)
    }

    @Test
    fun columnClampsItsHeightAndAlignsOnlySpareRoom() {
        val layout = ColumnLayout()
        layout.verticalAlignment = ColumnLayout.ALIGN_BOTTOM
        val child = quad(10f, 20f)
        val constraints = LayoutConstraints().apply {
            // NaN width and height leave the column free to size itself within the min and max
            // bounds.
            width = Float.NaN
            height = Float.NaN
            minHeight = 50f
        }

        val metrics = layout.layout(arrayListOf<DisplayObject>(child), constraints, null)
        assertEquals(50f, metrics.height)
        // The height is raised from 20 to the minimum of 50, and bottom alignment moves the child
        // down by the 30 spare.
        assertEquals(30f, child.y)

        constraints.minHeight = 0f
        constraints.maxHeight = 15f
        // The earlier metrics object is passed in and filled again.
        layout.layout(arrayListOf<DisplayObject>(child), constraints, metrics)
        assertEquals(15f, metrics.height)
        // The child is 20 tall in a column clamped to 15, so there is no spare room and it stays
        // at 0 rather than going negative.
        assertEquals(0f, child.y)
    }

    @Test
    fun rowCentresOnTheCrossAxisAndShiftsToTheEndOfAnExplicitWidth() {
        val layout = RowLayout()
        layout.setSpacing(4f)
        layout.setPadding(3f)
        layout.setCrossAlignment(RowLayout.CROSS_ALIGNMENT_CENTER)
        val small = quad(10f, 10f)
        val tall = quad(20f, 30f)

        val metrics = layout.layout(arrayListOf<DisplayObject>(small, tall), null, null)
        // x runs 3, then 3 + 10 + 4 = 17; the width is 3 + 10 + 4 + 20 + 3 = 40.
        assertEquals(3f, small.x)
        assertEquals(17f, tall.x)
        // The row is 30 + 2 × 3 = 36 tall, and the small child is centred at 3 + (30 - 10) / 2 =
        // 13.
        assertEquals(13f, small.y)
        assertEquals(3f, tall.y)
        assertEquals(40f, metrics.width)
        assertEquals(36f, metrics.height)

        layout.setMainAlignment(RowLayout.MAIN_ALIGN_END)
        val constraints = LayoutConstraints().apply {
            width = 100f
            height = Float.NaN
        }
        // An explicit width of 100 leaves 100 - 40 = 60 spare, which end alignment adds to every
        // x: 63 and 77.
        layout.layout(arrayListOf<DisplayObject>(small, tall), constraints, metrics)
        assertEquals(63f, small.x)
        assertEquals(77f, tall.x)
        // contentWidth stays at the children's 40 even though the row itself now spans 100.
        assertEquals(40f, metrics.contentWidth)
    }

    @Test
    fun mirroredRowReportsTheSameWidthAsAPlainRow() {
        val layout = RowLayout()
        layout.reversed = true
        layout.setSpacing(4f)
        layout.setPadding(3f)
        // Right-to-left is a global setting, so the finally block puts it back for the other
        // tests.
        Localizer.rightToLeft = true
        try {
            val metrics = layout.layout(arrayListOf<DisplayObject>(quad(10f, 10f), quad(20f, 30f)), null, null)
            // Reversal and right-to-left change only where the children go, not the 40 reported as
            // width.
            assertEquals(40f, metrics.width)
        } finally {
            Localizer.rightToLeft = false
        }
    }
}
