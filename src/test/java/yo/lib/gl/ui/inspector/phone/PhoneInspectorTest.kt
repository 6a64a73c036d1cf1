package yo.lib.gl.ui.inspector.phone

import stubs.runUntilFinished
import app.core.TimeUtils
import app.debug2.Localizer
import app.landscape.core.FontStyle
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer
import units.UnitManager
import yo.lib.gl.ui.UiTestStage
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.server.YoServer
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherUtil

/**
 * The phone details panel of a location known to the location server's stand-in shows the
 * location's current weather as the moment model hands it on: the temperature, and the wind as
 * speed-gusts, calm or variable, in the current unit system.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneInspectorTest {
    private lateinit var stage: UiTestStage
    private lateinit var location: Location
    private lateinit var momentModel: MomentModel
    private lateinit var inspector: PhoneInspector

    @Before
    fun setUp() {
        stage = UiTestStage.create()
        UnitManager.setCurrent("metric")
        Localizer.systemLocale = "en"
        Localizer.locale = "en"
        YoServer.instantiate("http://localhost:$PORT", "test-client")
        val infoTask = LocationInfoDownloadTask(ServerLocationInfoRequest("3067696"))
        infoTask.start()
        runUntilFinished(infoTask)
        location = Location(YoModel.locationManager, "inspectorTest")
        location.select("gn:3067696")
        // The inspector reads its weather only through this model, so debug weather set on it
        // reaches the panel.
        momentModel = MomentModel(location, "inspectorTest")
        inspector = PhoneInspector(momentModel)
        inspector.fontStyle = FontStyle()
        inspector.smallFontStyle = FontStyle()
        inspector.windFontStyle = FontStyle()
        inspector.temperatureFontStyle = FontStyle()
        inspector.setCrumbBarVisible(false)
        inspector.setSize(400f, 300f)
        stage.addChild(inspector)
    }

    @After
    fun tearDown() {
        // Resets units before releasing the stage, so the "us" switch in one test does not leak
        // into the next.
        UnitManager.setCurrent("metric")
        UiTestStage.release(stage)
    }

    private fun texts(): List<String> {
        // Queued updates must land before validate, or the returned texts could be stale.
        UiTestStage.idle()
        inspector.validate()
        return UiTestStage.texts(inspector)
    }

    /** Weather handed to the panel through the moment model's debug weather. */
    private fun showWeather(block: MomentWeather.() -> Unit): List<String> {
        // Each call builds fresh weather: present, updated now, a "Clear" sky, then whatever the
        // block sets. apply() pushes it to the panel.
        momentModel.weatherController.setDebugWeather(MomentWeather().apply {
            have = true
            updateTime.value = TimeUtils.nowGmt()
            sky.description.value = "Clear"
            block()
        })
        momentModel.apply()
        return texts()
    }

    @Test
    fun showsTheLocationsCurrentWeatherLoadedFromTheServer() {
        val task = location.weather.current.loadWeather(true)
        runUntilFinished(task)
        val weather = momentModel.weather
        assertTrue(weather.have)
        val texts = texts()
        // The expected text comes from the same formatter with both flags false, so the test
        // follows the loaded weather's value.
        assertTrue(texts.toString(), WeatherUtil.formatTemperature(weather, false, false) in texts)
    }

    @Test
    fun showsTemperatureAndWindInTheUnitSystem() {
        var texts = showWeather {
            temperature.value = 12.4f
            wind.speed.value = 5f
            wind.gustsSpeed.value = 8f
            wind.direction.value = 90f
        }
        // metric wind is in km/h: 18-28.8
        assertTrue(texts.toString(), "12" in texts && "18-29" in texts && "km/h" in texts)

        UnitManager.setCurrent("us")
        // No new weather is set, so the same values are reformatted: 12.4 × 1.8 + 32 = 54.32, and
        // 5 m/s and 8 m/s give 11.18 and 17.9 mph.
        texts = texts()
        // 54.3 °F takes the degree sign outside metric; 11.2-17.9 mph
        assertTrue(texts.toString(), "54°" in texts && "11-18" in texts && "mph" in texts)
    }

    @Test
    fun windBelowHalfAMetrePerSecondIsCalmAndAVariableDirectionKeepsTheSpeed() {
        var texts = showWeather {
            temperature.value = 3f
            wind.speed.value = 0.3f
            wind.direction.value = 200f
        }
        // 0.3 m/s lies under half a metre per second, so the speed field shows no km/h at all.
        assertTrue(texts.toString(), "Calm" in texts && texts.none { it.contains("km/h") })

        texts = showWeather {
            temperature.value = 3f
            wind.speed.value = 4f
            wind.gustsSpeed.value = 4f
            wind.direction.variable = true
        }
        // equal gusts are not repeated; speed and unit share one field
        assertTrue(texts.toString(), "Variable" in texts && "14 km/h" in texts)
    }

    @Test
    fun aPartNeverAttachedDetachesWithoutBuildingItsView() {
        // A part is detached without ever being attached; the call must return and leave the part
        // detached.
        val part = ProviderPart()
        part.detach()
        assertFalse(part.isAttached)
    }

    companion object {
        private const val PORT = 8707

        @BeforeClass
        @JvmStatic
        fun startServer() = StandInServer.start("stubs/yoserver/server.py", PORT)
    }
}
