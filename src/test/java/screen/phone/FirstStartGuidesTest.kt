package screen.phone

import android.widget.EditText
import app.debugpanel.AppGlView
import app.guides.LandscapeDiscoveryGuide
import app.guides.InitialLocationSearchGuide
import app.guides.StartupTutorials
import app.guides.TimeSwipeGuide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.Point2
import stubs.StartsApp
import stubs.fingerMove
import stubs.fingerTap
import stubs.mainFragment
import stubs.onGlThread
import stubs.openLocationSearch
import stubs.rowName
import stubs.pumpUntil
import stubs.searchRows
import stubs.startMainScreen
import stubs.tap
import stubs.waitUntil
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.gl.ui.UiTestStage
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

/**
 * A first start (nothing stored but the stand-in server's address; no fixed home, the home found
 * by IP): the home guide's search, opened by a finger on the header, makes the place picked there
 * the home, and the guide ends; then the time-swipe tutorial runs by finger (two swipes to later
 * hours, then LIVE) to its end, and the next guide (the inspector's tutorial, or the landscape collection's tooltip) follows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w411dp-h891dp")
@Category(StartsApp::class)
class FirstStartGuidesTest {
    @Test
    fun theGuidesSearchMakesTheHomeThenTheTimeSwipeTutorialRunsToItsEnd() {
        // a first start: only the server's address stored, the home found by IP (Oxford), none fixed
        val controller = startMainScreen()
        val window = mainFragment(controller)!!.appWindow
        val guides = window.startupTutorials
        waitUntil { guides.currentGuide is InitialLocationSearchGuide }
        assertNull(YoModel.locationManager.fixedHomeId)

        // "Syd" finds Sydney; a finger picks it: Sydney is the home, shown, and the guide has ended
        val search = openLocationSearch(controller)
        search.findViewById<EditText>(R.id.editor).setText("Syd")
        waitUntil { searchRows(search).firstOrNull()?.let(::rowName) == "Sydney" }
        tap(searchRows(search)[0])
        waitUntil(60) { window.glModel.location.info?.getName() == "Sydney" && guides.currentGuide is TimeSwipeGuide }
        assertEquals(window.glModel.location.info?.id, YoModel.locationManager.fixedHomeId)

        // the time-swipe tutorial: two swipes rightwards over the landscape, some ten hours each
        val hud = (window.glView as AppGlView).screen
        fun shows(text: String) = onGlThread(window) { text in UiTestStage.texts(hud) }
        fun swipe() = fingerMove(window, onGlThread(window) { Point2(hud.width * 0.1f, hud.height * 0.45f) },
            onGlThread(window) { Point2(hud.width * 0.5f, hud.height * 0.45f) })
        waitUntil { shows("Swipe the screen to see weather changes over time") }
        swipe()
        waitUntil { shows("And one more time") }
        swipe()
        // then LIVE: back to now, the closing bubble shows, then the bubble and the hint leave
        waitUntil { shows("Press the 'LIVE' button to return to current time") }
        // the button slides in on the app's clock, which only moves as the main looper's does
        val live = onGlThread(window) { hud.liveButtonController.liveButton }
        pumpUntil { onGlThread(window) { live.localToGlobal(Point2(0f, 0f)).x >= 0f } }
        fingerTap(window, live)
        waitUntil { shows("Watch weather with pleasure") }
        assertTrue(onGlThread(window) { window.glModel.momentModel.moment.isLive() })
        waitUntil { !shows("Watch weather with pleasure") && !shows("Press the 'LIVE' button to return to current time") }

        // the tutorial is done, and the next guide follows: the inspector's tutorial where the
        // details panel isn't stored as open yet, else the landscape collection's tooltip
        waitUntil { GeneralOptions.isTutorialComplete && (guides.currentGuide is LandscapeDiscoveryGuide || guides.currentGuide is StartupTutorials.InspectorTutorialGuide) }
        if (guides.currentGuide is LandscapeDiscoveryGuide) pumpUntil { shows("Landscape collection") }
    }
}
