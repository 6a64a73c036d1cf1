package app.widgetconfig

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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
import yo.widget.forecast.ForecastWidgetConfigurationActivity
import yo.widget.forecast.ForecastWidgetProvider

/**
 * A forecast widget added to the home screen opens its configuration screen, as the launcher
 * opens it: the screen lists the home and the user's locations; the location picked and confirmed
 * is the widget's, which then shows that place's weather.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class)
class WidgetConfigurationActivityTest {
    @Test
    fun theWidgetShowsTheLocationPicked() {
        useWeatherServer()
        startWorkManager()
        val manager = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
        val id = manager.createWidget(ForecastWidgetProvider::class.java, R.layout.forecast_widget_layout)
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val activity: Activity = Robolectric.buildActivity(ForecastWidgetConfigurationActivity::class.java, intent).setup().get()
        // the activity creates its content once the app's host is up
        pumpUntil { activity.findViewById<ListView>(R.id.location_list)?.adapter != null }
        val list = activity.findViewById<ListView>(R.id.location_list)
        val names = (0 until list.adapter.count).map { list.adapter.getItem(it) as String }
        assertEquals("Home, Oxford", names[0])

        list.performItemClick(null, names.indexOf("Prague"), 0)
        activity.findViewById<Button>(R.id.ok_button).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        fun shown(view: Int) = manager.getViewFor(id).findViewById<TextView>(view).text.toString()
        pumpUntil { shown(R.id.location_name) == "Prague" && shown(R.id.temperature).matches(Regex("-?\\d+°?")) }
    }
}
