/*
 * Builds a WidgetPreviewAdapter over two WidgetInfo entries and drives a holder by hand, without a
 * RecyclerView: it creates the holder, binds it to position 1, binds it again to position 0, and
 * clicks it. The second bind checks that binding replaces the previous preview layout instead of
 * adding one beside it, and the click must report the entry bound last.
 */
package app.widget.preview

import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.app.R

/**
 * The widget picker's list: each widget shows its live preview layout and title, and a tap on the
 * preview picks that widget.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetPreviewAdapterTest {
    @Test
    fun previewIsBoundAndTapPicksItsWidget() {
        // Any::class.java fills the two class arguments, which nothing here reads.
        val nano = WidgetInfo(R.drawable.nano_widget_preview, "Small", Any::class.java, Any::class.java, R.layout.nano_widget_preview)
        val clock = WidgetInfo(R.drawable.clock_widget_preview, "Clock", Any::class.java, Any::class.java, R.layout.clock_widget_preview)
        val adapter = WidgetPreviewAdapter(listOf(nano, clock))
        var picked: WidgetInfo? = null
        adapter.itemClickListener = { picked = it }
        val parent = FrameLayout(RuntimeEnvironment.getApplication())

        // The view type comes from the adapter, so the holder is the one it would create for
        // position 1.
        val holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(1))
        adapter.onBindViewHolder(holder, 1)
        val preview = holder.itemView.findViewById<FrameLayout>(R.id.preview)
        assertEquals("Clock", holder.itemView.findViewById<TextView>(R.id.title).text.toString())
        // The preview container holds exactly the one inflated preview layout.
        assertEquals(1, preview.childCount)

        // A holder bound again shows only the new preview.
        adapter.onBindViewHolder(holder, 0)
        assertEquals(1, preview.childCount)
        assertEquals("Small", holder.itemView.findViewById<TextView>(R.id.title).text.toString())

        // The click goes to the preview container; after the second bind it must report the entry
        // at position 0.
        preview.performClick()
        assertSame(nano, picked)
    }
}
