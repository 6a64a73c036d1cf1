package screen.phone

import android.view.MotionEvent
import app.core.TimeUtils
import app.debugpanel.AppGlView
import app.guides.SwipeTutorialController
import app.startup.AppWindow
import app.time.CurrentTimeFormat
import input.MotionInputEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StartsApp
import stubs.mainFragment
import stubs.startMainScreen
import stubs.waitUntil
import yo.host.YoWindowApplication
import yo.lib.gl.ui.UiTestStage
import yo.lib.gl.ui.forecastPanel.DayTile
import yo.lib.mp.model.weather.WeatherUtil
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

/**
 * The main screen's HUD over the landscape as the start builds it (the real application and
 * MainActivity on a tall phone, which shows the details panel open, against the weather server's
 * stand-in): the details panel shows the home
 * location's current weather from the model, the forecast panel a tile per forecast day,
 * moving the time bar moves the landscape's time, and swiping the HUD away shows its guide.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w411dp-h891dp")
@Category(StartsApp::class)
class MainScreenHudTest {
    @Test
    fun theHudShowsTheWeatherAndTheForecastAndTheTimeBarMovesTheLandscapesTime() {
        // a returning user (the first guide done, so the HUD shows), at home in Tokyo (GMT+9)
        val activity = startMainScreen(""""tutorialComplete":true,""", "1850147") {
            it.glModel.location.weather.forecast.findForecastDayCount() > 0
        }
        val window = mainFragment(activity)!!.appWindow
        val hud = (window.glView as AppGlView).screen
        val weather = window.glModel.momentModel.weather

        onGlThread(window) {
            // the details panel: the current temperature
            val texts = UiTestStage.texts(hud.inspectorFolderController.getInspector())
            assertTrue(texts.toString(), WeatherUtil.formatTemperature(weather, false, false) in texts)
            // the humidity in percent, the pressure known, the sunrise in the location's time
            val humidity = texts.first { it.startsWith("Humidity ") }
            assertTrue(humidity, humidity.removePrefix("Humidity ").removeSuffix("%").toInt() in 0..100)
            assertFalse(texts.toString(), "Pressure ?" in texts)
            val sunrise = TimeUtils.gmtToLocal(window.glModel.momentModel.day.getSunRiseSetTime().sunrise, 9f)
            assertTrue(texts.toString(), CurrentTimeFormat.getCurrentFormat().formatTime(sunrise, false, true) in texts)

            // the forecast panel: today, then a tile per forecast day
            val tiles = hud.forecastPanelController.panel.tileContainer.children.map { it as DayTile }
            assertEquals(window.glModel.location.weather.forecast.findForecastDayCount(), tiles.size)
            assertEquals("Today", tiles[0].titleLabel.text)

            // the time bar: a tap 100 px to the right of the cursor moves the landscape's time
            val moment = window.glView.landscapeHost.landscape.context.moment
            assertTrue(moment.isLive())
            val bar = hud.timeBarController.view
            val x = bar.getXForTime(moment.getLocalTimeMs())
            val expected = bar.getTimeForX(x + 100f)
            bar.onMotion.dispatch(MotionInputEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x + 100f, 10f, 0), 0))
            bar.onMotion.dispatch(MotionInputEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + 100f, 10f, 0), 0))
            assertFalse(moment.isLive())
            assertEquals(expected.toDouble(), moment.getLocalTimeMs().toDouble(), 60_000.0)

            // swiping the HUD up hides it: the first time, the guide shows how to swipe it down
            hud.hud.swipeController.snapTo(1)
        }
        waitUntil { window.guideController.currentGuide is SwipeTutorialController }
    }

    /** Runs the block on the window's GL thread, where its display tree lives, and waits for it. */
    private fun onGlThread(window: AppWindow, block: () -> Unit) {
        val failure = AtomicReference<Throwable>()
        val done = CountDownLatch(1)
        window.glThreadController.post { try { block() } catch (e: Throwable) { failure.set(e) }; done.countDown() }
        waitUntil(60) { done.count == 0L }
        failure.get()?.let { throw it }
    }
}
