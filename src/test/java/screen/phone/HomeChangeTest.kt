package screen.phone

import android.view.View
import android.widget.EditText
import app.debugpanel.AppGlView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StartsApp
import stubs.mainFragment
import stubs.onGlThread
import stubs.openLocationSearch
import stubs.rowName
import stubs.searchRows
import stubs.shownText
import stubs.startMainScreen
import stubs.tap
import stubs.tapForMenu
import stubs.waitUntil
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.gl.ui.UiTestStage
import yo.lib.mp.model.YoModel

/**
 * The header's location search, at home in Cairns: a finger held on the home row offers Change,
 * which turns the search to the home search (its hint "Home", the current location offered); the
 * place picked there, Sydney, becomes the home, and the header shows it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w411dp-h891dp")
@Category(StartsApp::class)
class HomeChangeTest {
    @Test
    fun changeMakesThePickedPlaceTheHome() {
        val controller = startMainScreen(""""tutorialComplete":true,""", "2172797")
        val window = mainFragment(controller)!!.appWindow
        val search = openLocationSearch(controller)
        val home = searchRows(search).first { rowName(it) == "Cairns" }
        tap(shownText(tapForMenu(home, holdMs = 1000), "Change")!!, afterMs = 1000)
        val editor = search.findViewById<EditText>(R.id.editor)
        assertEquals("Home", editor.hint.toString())
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.button).visibility)

        editor.setText("Syd")
        waitUntil { searchRows(search).firstOrNull()?.let(::rowName) == "Sydney" }
        tap(searchRows(search)[0])
        waitUntil(60) { window.glModel.location.info?.getName() == "Sydney" && window.glModel.momentModel.weather.have }
        assertEquals(window.glModel.location.info?.id, YoModel.locationManager.fixedHomeId)
        val title = onGlThread(window) { (window.glView as AppGlView).screen.header.getTitleController() }
        waitUntil { onGlThread(window) { "Sydney" in UiTestStage.texts(title) } }
    }
}
