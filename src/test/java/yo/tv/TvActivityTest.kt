package yo.tv

import app.tv.screen.TvScreenController
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StartsApp
import stubs.startWorkManager
import stubs.useWeatherServer
import stubs.waitUntil
import yo.app.R
import yo.host.YoWindowApplication

/**
 * The TV activity as Android starts it: its root fragment puts up the TV landscape screen, which
 * shows the home location's landscape with its weather from the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class)
class TvActivityTest {
    @Test
    fun tvActivityShowsTheLandscape() {
        useWeatherServer()
        startWorkManager()
        val controller = Robolectric.buildActivity(TvActivity::class.java).setup()
        fun window() = (controller.get().supportFragmentManager.findFragmentById(R.id.tv_root_fragment) as TvRootFragment?)
            ?.childFragmentManager?.findFragmentById(R.id.fragment_container)?.let { (it as TvFragment).session }
        // the preload attaches the landscape to the screen on the GL thread
        fun shown() = runCatching {
            val window = window()!!
            window.isPreloadFinished && window.glModel.momentModel.weather.have &&
                window.landscapeView.screen.landscape.getInfo() != null
        }.getOrDefault(false)
        waitUntil(60) { shown() }
        val window = window()!!
        assertTrue(window.landscapeView.screen is TvScreenController)
        assertTrue(window.glModel.momentModel.weather.temperature.isProvided)
        controller.pause().stop().destroy()
    }
}
