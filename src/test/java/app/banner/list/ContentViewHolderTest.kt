/*
 * Inflates the content item layout under a Material Components theme, binds a LocationListItem to
 * a ContentViewHolder and clicks the row's root view. Listeners on the two click channels of
 * ItemActions record which one fired; both channels are flushed before the check, so every queued
 * click is delivered and only the item click may appear.
 */
package app.banner.list

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import app.res.LayoutIds
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import searchmodel.LocationListItem

/**
 * A location card's row: a tap on the row is the item's click, not its action's.
 */
@RunWith(RobolectricTestRunner::class)
class ContentViewHolderTest {
    @Test
    fun rowTapIsTheItemsClick() {
        // The bare application context is wrapped in a Material Components theme so the layout's
        // Material views can inflate.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), com.google.android.material.R.style.Theme_MaterialComponents_Light)
        val view = LayoutInflater.from(context).inflate(LayoutIds.contentItem, null)
        val actions = ItemActions()
        val holder = ContentViewHolder(view, actions, false, false)
        val item = LocationListItem("gn:2640729", "Oxford")
        // Binds at position 0 before the click, so the holder has an item to report.
        holder.bind(0, item)
        val clicks = ArrayList<String>()
        actions.itemClicks.addFunction { clicks.add("item") }
        actions.actionClicks.addFunction { clicks.add("action") }
        view.performClick()
        actions.itemClicks.flush()
        actions.actionClicks.flush()
        assertEquals(listOf("item"), clicks)
    }
}
