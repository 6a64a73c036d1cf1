/*
 * Walks from the main screen to the widget settings by taps alone. Robolectric records started
 * activities instead of launching them, so each next activity is built from the intent the
 * previous one started. After the bold-font switch is tapped, the options file on disk is parsed
 * until its widgets section reads back with bold font set. Only then is the host model checked.
 */
package yo.host.ui.options

import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import app.host2.HostApp
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StartsApp
import stubs.drag
import stubs.openOverflowMenu
import stubs.pumpUntil
import stubs.shownText
import stubs.startMainScreen
import stubs.tap
import stubs.viewTree
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.widget.WidgetConfig
import java.io.File

/**
 * The widgets' settings, reached by finger from the main screen's menu through the settings'
 * Widgets row: a finger on the bold-font switch turns it on, the choice is stored, and the stored
 * options read back give it, as does the config the widgets read.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class)
class WidgetSettingsActivityTest {
    @Test
    fun theBoldFontSwitchIsStoredForTheWidgets() {
        val main = startMainScreen()
        val menu = openOverflowMenu(main)
        // Finds the overflow item whose id is 1 by its adapter position. Subtracting
        // firstVisiblePosition turns that position into the ListView's child index, since the list
        // holds views only for rows in sight.
        tap(menu.getChildAt((0 until menu.adapter.count).first { menu.adapter.getItemId(it) == 1L } - menu.firstVisiblePosition))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup().get()
        pumpUntil { settings.isReady && settings.currentFragment != null }
        val rows = viewTree(settings.window.decorView).filterIsInstance<RecyclerView>().first()
        // Each drag goes upward, from 80% to 20% of the list's height, until the Widgets row is
        // laid out and shown.
        while (shownText(rows, "Widgets") == null) drag(rows, rows.width / 2f, rows.height * .8f, rows.width / 2f, rows.height * .2f)
        tap(shownText(rows, "Widgets")!!)
        val widgets = Robolectric.buildActivity(WidgetSettingsActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()

        tap(viewTree(widgets.window.decorView).first { it is Switch && it.text == "Bold font" })
        // Reads the file again on each call, so the pump below sees every rewrite; gives null when
        // the options have no widgets key.
        fun stored() = Json.parseToJsonElement(File(YoModel.options.path).readText()).jsonObject["widgets"]?.jsonObject
        pumpUntil { WidgetConfig().apply { readJson(stored()) }.boldFont }
        assertTrue(HostApp.getInstance().model.widget.boldFont)
    }
}
