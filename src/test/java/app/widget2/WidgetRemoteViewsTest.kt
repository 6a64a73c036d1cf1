/*
 * Starts the local yo server on port 8707 once for the class, downloads the info for one location
 * id, and then checks WidgetRemoteViews.updateWeatherIcon twice on the forecast widget layout. A
 * MomentModel without weather must leave the icon invisible. A model whose current weather has
 * loaded must show the drawable at WeatherIconBinder.baseIndex plus the picked icon index. iconOf
 * turns RemoteViews into real views so that visibility and drawable can be read back, and
 * runUntilFinished drives each task to its end before the next step relies on its result.
 */
package app.widget2

import stubs.runUntilFinished
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import app.core.AppHolder
import app.weather.WeatherIconBinder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers
import stubs.StandInServer
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.server.YoServer

/**
 * A widget's views get the location's weather: its icon, from the weather loaded from the weather
 * server's stand-in, is shown; without weather the icon is hidden.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetRemoteViewsTest {

    /**
     * RemoteViews only record operations; apply inflates the layout under a fresh FrameLayout and
     * replays them, giving a view that can be queried.
     */
    private fun iconOf(remoteViews: RemoteViews): ImageView {
        val context = RuntimeEnvironment.getApplication()
        val view = remoteViews.apply(context, FrameLayout(context))
        return view.findViewById(R.id.weather_icon)
    }

    @Test
    fun theWeatherIconOfTheLocationIsDrawnIntoTheWidget() {
        val context = RuntimeEnvironment.getApplication()
        AppHolder.application = context
        ThreadControllers.mainThreadController = HandlerThreadController(Handler(Looper.getMainLooper()))
        // The URL is built from PORT, so it always matches the port the server was started on.
        YoServer.instantiate("http://localhost:$PORT", "test-client")
        val infoTask = LocationInfoDownloadTask(ServerLocationInfoRequest("3067696"))
        infoTask.start()
        // The location's info must be loaded before a location is selected by the same id below.
        runUntilFinished(infoTask)
        // a location with no weather yet: no icon
        val unselected = MomentModel(Location(YoModel.locationManager, "widget-empty"), "widget-empty")
        val empty = RemoteViews(context.packageName, R.layout.forecast_widget_layout)
        WidgetRemoteViews.updateWeatherIcon(empty, R.id.weather_icon, "color", unselected)
        // The icon is INVISIBLE rather than GONE, so the widget layout keeps its space.
        assertEquals(View.INVISIBLE, iconOf(empty).visibility)

        val location = Location(YoModel.locationManager, "widget")
        location.select("gn:3067696")
        val momentModel = MomentModel(location, "widget")

        val task = location.weather.current.loadWeather(true)
        runUntilFinished(task)
        // The load must have filled the moment model's weather, or the icon would stay hidden.
        assertTrue(momentModel.weather.have)
        val remoteViews = RemoteViews(context.packageName, R.layout.forecast_widget_layout)
        WidgetRemoteViews.updateWeatherIcon(remoteViews, R.id.weather_icon, "color", momentModel)
        val icon = iconOf(remoteViews)
        assertEquals(View.VISIBLE, icon.visibility)
        // The expected resource is worked out the same way the widget picks it, from the weather
        // and whether the moment is night, so no single icon is fixed in the test.
        val expected = WeatherIconBinder.baseIndex + WidgetRemoteViews.pickIconIndex(momentModel.weather, momentModel.isNight())
        assertEquals(expected, shadowOf(icon.drawable).createdFromResId)
        // The moment model is disposed before the location it was built on.
        momentModel.dispose()
        location.dispose()
    }

    companion object {
        /**
         * This must match the port that the server address above uses.
         */
        private const val PORT = 8707

        @org.junit.BeforeClass
        @JvmStatic
        fun startServer() = StandInServer.start("stubs/yoserver/server.py", PORT)
    }
}
