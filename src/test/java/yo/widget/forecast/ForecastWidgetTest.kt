package yo.widget.forecast

import android.appwidget.AppWidgetManager
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.host2.HostApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StartsApp
import stubs.pumpUntil
import stubs.startWorkManager
import stubs.useWeatherServer
import yo.app.R
import yo.host.YoWindowApplication

/**
 * A forecast widget put on the home screen: its first update, delivered as Android delivers it,
 * draws the home location's weather from the stand-in server into the widget's views; a tap on it
 * refreshes the weather, and the refresh ends with its load, also where the weather is fresh.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class)
class ForecastWidgetTest {
    @Test
    fun anUpdateDrawsTheHomeWeather() {
        useWeatherServer()
        startWorkManager()
        val manager = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
        val id = manager.createWidget(ForecastWidgetProvider::class.java, R.layout.forecast_widget_layout)
        // "?" until the weather is in, then its degrees
        pumpUntil { manager.getViewFor(id).findViewById<TextView>(R.id.temperature).text.matches(Regex("-?\\d+°?")) }
        val view = manager.getViewFor(id)
        assertEquals(View.VISIBLE, view.findViewById<ImageView>(R.id.weather_icon).visibility)
        assertEquals("Oxford", view.findViewById<TextView>(R.id.location_name).text.toString())

        val app = RuntimeEnvironment.getApplication()
        view.findViewById<View>(R.id.widget_background).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "yo.widget.ACTION_REFRESH" })
        val widget = HostApp.getInstance().getWidgetHost().getController(id)!!.getWidgetInfo()
        pumpUntil { !widget.isRefreshing() }
    }
}
