/*
 * Switches the main screen to a saved location the same way the search list does, calling the
 * search presenter's item click on the app's background thread. It then waits for the window to
 * load that place and checks its inspector and forecast panel on the GL thread. Latches and
 * polling with `waitUntil` carry each step across the three threads, and an `AtomicReference`
 * brings any assertion failure on the GL thread back to the test thread.
 */
package screen.phone

import app.core.TimeUtils
import app.debugpanel.AppGlView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.event.DeltaEvent
import searchmodel.LocationListItem
import searchmodel.LocationSearchPresenter
import stubs.StartsApp
import stubs.mainFragment
import stubs.startMainScreen
import stubs.waitUntil
import yo.host.YoWindowApplication
import yo.lib.gl.ui.UiTestStage
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationManagerDelta
import yo.lib.mp.model.weather.WeatherUtil
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

/**
 * The main screen switched to another of the user's locations, picked from the location search's
 * list: the window loads the place, and the details panel and the forecast panel show its weather.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w411dp-h891dp")
@Category(StartsApp::class)
class LocationSwitchTest {
    @Test
    fun aSelectedLocationShowsOnTheMainScreenWithItsWeatherAndForecast() {
        // at home in Los Angeles; Prague is among the recent locations
        val activity = startMainScreen(""""tutorialComplete":true,""", "5368361")
        val window = mainFragment(activity)!!.appWindow
        // Counted down once the click has been dispatched on the background thread; `waitUntil`
        // polls its count.
        val done = CountDownLatch(1)
        // Written on the background thread and read only after the latch opens, so the read sees
        // the listener's updates made up to that point.
        var selectionSent = false
        // The listener is added and the click is made on the same background thread.
        TimeUtils.getBackgroundThread().post {
            // the window follows the selection the location manager sends
            YoModel.locationManager.onChange.add { selectionSent = selectionSent || ((it as DeltaEvent).delta as LocationManagerDelta).selection }
            // The item's id is the one the window's location id is checked against below.
            LocationSearchPresenter().onItemClick(LocationListItem("gn:3067696", "Prague"))
            done.countDown()
        }
        waitUntil(60) { done.count == 0L }
        assertTrue(selectionSent)
        waitUntil(60) {
            window.glModel.location.id == "gn:3067696" && !window.isBusy() &&
                window.glModel.location.weather.forecast.findForecastDayCount() > 0
        }

        // A failure thrown inside the GL-thread post would not fail the test by itself, so it is
        // stored here and rethrown at the end.
        val failure = AtomicReference<Throwable>()
        val shown = CountDownLatch(1)
        window.glThreadController.post {
            try {
                val location = window.glModel.location
                assertEquals("Prague", location.info?.getName())
                val hud = (window.glView as AppGlView).screen
                val weather = window.glModel.momentModel.weather
                val texts = UiTestStage.texts(hud.inspectorFolderController.getInspector())
                assertTrue(texts.toString(), weather.have && WeatherUtil.formatTemperature(weather, false, false) in texts)
                // The forecast panel holds one tile per forecast day.
                assertEquals(location.weather.forecast.findForecastDayCount(), hud.forecastPanelController.panel.tileContainer.children.size)
            } catch (e: Throwable) {
                failure.set(e)
            }
            // Outside the `try`, so the latch opens even when an assertion fails and `waitUntil`
            // does not time out.
            shown.countDown()
        }
        waitUntil(60) { shown.count == 0L }
        failure.get()?.let { throw it }
    }
}
