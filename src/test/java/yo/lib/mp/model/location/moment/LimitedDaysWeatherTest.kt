package yo.lib.mp.model.location.moment

import stubs.runUntilFinished
import android.os.Handler
import android.os.Looper
import app.core.AppHolder
import app.core.TimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers
import stubs.StandInServer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest
import yo.lib.mp.model.server.YoServer

/**
 * A free licence's day limit (the window's updateLimitedDays): a moment on a day past the limit
 * shows the current weather, not that day's forecast.
 */
@RunWith(RobolectricTestRunner::class)
class LimitedDaysWeatherTest {

    @Test
    fun aDayPastTheLimitShowsTheCurrentWeather() {
        AppHolder.application = RuntimeEnvironment.getApplication()
        ThreadControllers.mainThreadController = HandlerThreadController(Handler(Looper.getMainLooper()))
        YoServer.instantiate("http://localhost:$PORT", "test-client")
        val infoTask = LocationInfoDownloadTask(ServerLocationInfoRequest("3067696"))
        infoTask.start()
        // The info must be in the collection before select, so its download finishes first.
        runUntilFinished(infoTask)
        val location = Location(YoModel.locationManager, "limitTest")
        location.select("gn:3067696")
        runUntilFinished(location.weather.current.loadWeather(true))
        runUntilFinished(location.weather.forecast.loadWeather(true, true, true))
        // More than three forecast days, so a moment three days ahead falls inside the forecast.
        assertTrue(location.weather.forecast.findForecastDayCount() > 3)

        val model = MomentModel(location, "limitTest")
        // 3 × 24 × 3600000 ms is 72 hours after now, which is past a two-day limit.
        model.moment.setGmt(TimeUtils.nowGmt() + 3 * 24 * 3600000L)
        // Announces the new time so the model takes up that day's weather.
        model.moment.dispatchChanged()
        val forecastDay = model.weather.toString()
        val current = location.weather.current.weather.toString()
        // The two must differ, or the limit switch below could not be told apart.
        assertNotEquals(current, forecastDay)

        model.weatherController.setLimitedDaysCount(2)
        assertEquals(current, model.weather.toString())
        // -1 lifts the limit, which brings back the forecast day's weather.
        model.weatherController.setLimitedDaysCount(-1)
        assertEquals(forecastDay, model.weather.toString())
        model.dispose()
        location.dispose()
    }

    companion object {
        private const val PORT = 8707

        @BeforeClass
        @JvmStatic
        fun startServer() = StandInServer.start("stubs/yoserver/server.py", PORT)
    }
}
