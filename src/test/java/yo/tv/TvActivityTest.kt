package yo.tv

import android.os.Looper
import app.tv.screen.TvScreenController
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StandInServer
import stubs.StartsApp
import stubs.startWorkManager
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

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
        StandInServer.start("stubs/yoserver/server.py", 8707)
        // The beta build reads its server from the debug options: the stored options point it here.
        java.io.File(YoModel.options.path).apply { parentFile?.mkdirs() }
            .writeText("""{"debug":{"serverUrl":"http://localhost:8707/"}}""")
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
        val end = System.currentTimeMillis() + 60000
        while (!shown()) {
            check(System.currentTimeMillis() < end) { "the TV screen did not show the landscape" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val window = window()!!
        assertTrue(window.landscapeView.screen is TvScreenController)
        assertTrue(window.glModel.momentModel.weather.temperature.isProvided)
        controller.pause().stop().destroy()
    }
}
