package yo.tv

import android.view.KeyEvent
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
 * shows the home location's landscape with its weather from the stand-in server; the remote's
 * left key, past today on the focused forecast, leads on to the location search.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class)
class TvActivityTest {
    /** The TV activity, counting the searches it is asked for. */
    class SearchCountingTvActivity : TvActivity() {
        var searches = 0

        override fun onSearchRequested(): Boolean {
            searches++
            return true
        }
    }

    @Test
    fun tvActivityShowsTheLandscape() {
        useWeatherServer()
        startWorkManager()
        val controller = Robolectric.buildActivity(SearchCountingTvActivity::class.java).setup()
        fun root() = controller.get().supportFragmentManager.findFragmentById(R.id.tv_root_fragment) as TvRootFragment?
        fun window() = root()?.childFragmentManager?.findFragmentById(R.id.fragment_container)?.let { (it as TvFragment).session }
        // the preload attaches the landscape to the screen on the GL thread
        fun shown() = runCatching {
            val window = window()!!
            window.isPreloadFinished && window.glModel.momentModel.weather.have &&
                window.landscapeView.screen.landscape.getInfo() != null
        }.getOrDefault(false)
        waitUntil(60) { shown() }
        val window = window()!!
        val screen = window.landscapeView.screen
        assertTrue(screen is TvScreenController)
        assertTrue(window.glModel.momentModel.weather.temperature.isProvided)

        // keys count once the screen has its first frame and the forecast has the focus
        val focusView = root()!!.focusView!!
        waitUntil {
            focusView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
            focusView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT))
            Thread.sleep(200)
            controller.get().searches > 0
        }
        controller.pause().stop().destroy()
    }
}
