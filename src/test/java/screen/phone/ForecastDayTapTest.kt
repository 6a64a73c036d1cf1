package screen.phone

import app.debugpanel.AppGlView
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
import stubs.startMainScreen
import stubs.waitUntil
import yo.host.YoWindowApplication
import yo.lib.gl.ui.forecastPanel.DayTile

/**
 * A finger on each day of the main screen's forecast panel, the panel swiped on to the days beyond
 * its end, moves the landscape's time to that day, and the GL thread goes on; today's tile goes
 * back to live time.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
@Category(StartsApp::class)
class ForecastDayTapTest {
    @Test
    fun aTapOnEachForecastDayMovesTheLandscapesTimeThere() {
        val controller = startMainScreen(""""tutorialComplete":true,""", "1850147") {
            it.glModel.location.weather.forecast.findForecastDayCount() > 4
        }
        val window = mainFragment(controller)!!.appWindow
        val panel = (window.glView as AppGlView).screen.forecastPanelController.panel
        val moment = window.glView.landscapeHost.landscape.context.moment
        val tiles = onGlThread(window) { panel.tileContainer.children.map { it as DayTile } }
        assertTrue(tiles.size > 4)
        val left = { tile: DayTile -> onGlThread(window) { tile.localToGlobal(Point2()).x } }
        val y = onGlThread(window) { panel.localToGlobal(Point2(0f, panel.height / 2)).y }
        // the panel at rest: a tile stands still
        val settle = { tile: DayTile -> waitUntil { left(tile).let { Thread.sleep(50); it == left(tile) } } }
        for (tile in tiles.drop(1) + tiles[0]) {
            // a day past either end of the panel: the finger swipes the panel towards it, and the
            // panel glides to a page
            repeat(5) {
                settle(tile)
                val x = left(tile)
                if (x > -tile.width / 2 && x < panel.width - tile.width / 2) return@repeat
                val d = if (x > 0) 0.25f else -0.25f
                fingerMove(window, Point2(panel.width * (0.5f + d), y), Point2(panel.width * (0.5f - d), y))
            }
            settle(tile)
            fingerTap(window, tile)
            waitUntil { onGlThread(window) { if (tile === tiles[0]) moment.isLive() else !moment.isLive() && moment.getLocalDay() == tile.moment.getLocalDay() } }
        }
    }
}
