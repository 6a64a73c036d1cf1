package yo.activity

import android.os.Looper
import androidx.startup.InitializationProvider
import app.main.MainFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.StandInServer
import stubs.StartsApp
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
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
        val window = mainFragment(controller).appWindow
        val location = window.glModel.location
        val weather = window.glModel.momentModel.weather
        val landscape = window.glView.landscapeHost.landscape
        println("location: " + location.requireInfo().getName() + " (" + location.id + ")")
        println("weather: " + WeatherUtil.formatTemperature(weather, true) + ", " + weather.sky.description.value)
        println("landscape: " + landscape.getInfo()?.id + ", parts: " + landscape.getLandscapeView().parts.children.joinToString { it.javaClass.name.substringAfterLast('.') })
        println("stage: " + window.glView.stage.children.joinToString { it.javaClass.simpleName })
        assertTrue(weather.temperature.isProvided)
        controller.pause().stop().destroy()
    }

    companion object {
        fun mainFragment(controller: ActivityController<MainActivity>) =
            controller.get().supportFragmentManager.fragments.first() as MainFragment

        /**
         * Starts MainActivity as a user does and runs the main looper until the main screen shows
         * the home location's weather.
         */
        fun startMainScreen(): ActivityController<MainActivity> {
            // A free port of this run's own, so that no other run's server answers (or goes away).
            val port = java.net.ServerSocket(0).use { it.localPort }
            StandInServer.start("stubs/yoserver/server.py", port)
            // The beta build reads its server from the debug options: the stored options point it here.
            java.io.File(YoModel.options.path).apply { parentFile?.mkdirs() }
                .writeText("""{"debug":{"serverUrl":"http://localhost:$port/"}}""")
            // Android starts WorkManager through androidx.startup's provider; Robolectric starts no provider.
            Robolectric.setupContentProvider(InitializationProvider::class.java, "yo.app.androidx-startup")
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val end = System.currentTimeMillis() + 60000
            fun ready() = (controller.get().supportFragmentManager.fragments.firstOrNull() as? MainFragment)?.appWindow
                ?.let { it.isReady() && it.glModel.momentModel.weather.have } == true
            while (!ready()) {
                check(System.currentTimeMillis() < end) { "the main screen did not come up with the weather" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            return controller
        }
    }
}
