package app.weather.icon

import app.core.Action2
import app.dispatch.TimedCallbackDispatcher
import app.landscape.core.FontStyle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.RsError
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.gl.ui.UiStyleRegistry
import yo.lib.gl.ui.UiTestStage
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The HUD's weather state panel: with no weather it says so at once, and a failed weather load's
 * message shows once the panel has been up for a second.
 */
@RunWith(RobolectricTestRunner::class)
class WeatherStatePanelTest {
    private val stage = UiTestStage.create()

    /** The GL thread's ticker, which the panel's fades and timer run on. */
    private val ticker = object : TimedCallbackDispatcher() {
        override fun postLambda(lambda: () -> Unit) = lambda()
        override fun postRunnable(runnable: Action2) = runnable.run()
    }

    @After
    fun tearDown() {
        ticker.dispose()
        UiTestStage.release(stage)
    }

    @Test
    fun showsNoWeatherAndThenTheLoadError() {
        stage.renderer.stage = stage
        val styles = stage.uiManager.styleRegistry!!
        styles.smallFontStyle = FontStyle()
        styles.addInitializer(object : UiStyleRegistry.Initializer() {
            override fun initialize(control: UiControl) {
                (control as Button2).fontStyle = styles.smallFontStyle
            }
        }, Button2::class, "yo-transparent-button")
        val momentModel = MomentModel(Location(LocationManager(), "test"), "test")
        momentModel.weather.setError(RsError("loadError", "Server down"))
        val panel = WeatherStatePanel(momentModel)
        stage.addChild(panel)
        UiTestStage.idle()
        val noWeather = UiTestStage.texts(panel)
        assertEquals(1, noWeather.size)
        assert(noWeather[0] == "No weather" || noWeather[0] == "No connection") { noWeather.toString() }

        // the ticker's queue runs on the wall clock
        Thread.sleep(1001)
        ticker.processCallbacks()
        assertEquals(listOf("Server down"), UiTestStage.texts(panel))
    }
}
