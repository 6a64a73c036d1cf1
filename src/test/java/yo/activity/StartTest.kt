package yo.activity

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
import yo.host.YoWindowApplication
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.weather.WeatherUtil

/**
 * The start: the real application, MainActivity through its lifecycle, the main looper run until
 * the main screen is up, against the stand-in servers; prints what the screen shows.
 * Run: mvn -B test -Dtest=StartTest
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
@Category(StartsApp::class)
class StartTest {
    @Test
    fun start() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        val controller = startMainScreen()
        val window = mainFragment(controller)!!.appWindow
        val location = window.glModel.location
        val weather = window.glModel.momentModel.weather
        val landscape = window.glView.landscapeHost.landscape
        println("location: " + location.requireInfo().getName() + " (" + location.id + ")")
        println("weather: " + WeatherUtil.formatTemperature(weather, true) + ", " + weather.sky.description.value)
        println("landscape: " + landscape.getInfo()?.id + ", parts: " + landscape.getLandscapeView().parts.children.joinToString { it.javaClass.name.substringAfterLast('.') })
        println("stage: " + window.glView.stage.children.filter { it.isVisible }.joinToString { it.javaClass.simpleName })
        assertTrue(weather.temperature.isProvided)
        // the wait screen has left the main screen
        assertFalse(window.glView.screenController.screen.isVisible)
        controller.pause().stop().destroy()
        // closing the main screen tears its window down: the location stops its weather updates;
        // the time is kept, which the next start reads to go back home after two minutes
        assertTrue(location.isDisposed)
        assertTrue(GeneralSettings.getAppDestroyTimestamp() > 0)
    }
}
