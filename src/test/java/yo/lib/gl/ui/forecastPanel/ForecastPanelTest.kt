package yo.lib.gl.ui.forecastPanel

import stubs.runUntilFinished
import app.debug2.Localizer
import app.landscape.core.FontStyle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.gl.ui.UiStyleRegistry
import rs.lib.mp.pixi.Quad
import stubs.StandInServer
import units.UnitManager
import yo.lib.gl.ui.UiTestStage
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest
import yo.lib.mp.model.server.YoServer

/**
 * The forecast panel of a location whose forecast comes from the weather server's stand-in shows
 * one tile per forecast day: today first, then the days with their forecast temperature.
 */
@RunWith(RobolectricTestRunner::class)
class ForecastPanelTest {
    private lateinit var stage: UiTestStage

    @After
    fun tearDown() = UiTestStage.release(stage)

    @Test
    fun showsATilePerForecastDay() {
        stage = UiTestStage.create()
        UnitManager.setCurrent("metric")
        Localizer.systemLocale = "en"
        Localizer.locale = "en"
        // The stage's registry starts empty, so this initializer is what gives each DayTile its
        // font styles and default Quad skin. The cast throws if it is ever handed a control that
        // is not a DayTile.
        stage.uiManager.styleRegistry!!.addInitializer(object : UiStyleRegistry.Initializer() {
            override fun initialize(control: UiControl) {
                val tile = control as DayTile
                tile.smallFontStyle = FontStyle()
                tile.mediumFontStyle = FontStyle()
                tile.defaultSkin = Quad()
            }
        }, DayTile::class)
        YoServer.instantiate("http://localhost:$PORT", "test-client")
        val infoTask = LocationInfoDownloadTask(ServerLocationInfoRequest("3067696"))
        infoTask.start()
        // The info download is waited on before the location is selected.
        runUntilFinished(infoTask)
        val location = Location(YoModel.locationManager, "forecastTest")
        location.select("gn:3067696")
        // Waits for the forced forecast load, so the day count below is read from loaded data.
        runUntilFinished(location.weather.forecast.loadWeather(true))
        val dayCount = location.weather.forecast.findForecastDayCount()
        // More than three days, so there are tiles after today to check.
        assertTrue(dayCount > 3)

        val panel = ForecastPanel(location)
        panel.setSize(400f, 100f)
        stage.addChild(panel)
        // Runs queued main-looper work before validate lays the tiles out.
        UiTestStage.idle()
        panel.validate()

        val tiles = panel.tileContainer.children.map { it as DayTile }
        assertEquals(dayCount, tiles.size)
        assertEquals("Today", tiles[0].titleLabel.text)
        // the tiles in view (today and the next days; the rest wait off screen) show the day's
        // forecast temperature
        val shown = tiles.drop(1).filter { it.isVisible }
        assertTrue(shown.size >= 2)
        for (tile in shown) {
            // The whole label must be an optional minus followed by digits: "12" and "-3" pass,
            // "12°" fails.
            assertTrue(tile.temperatureLabel.text, tile.temperatureLabel.isVisible && tile.temperatureLabel.text.matches(Regex("-?\\d+")))
        }
        // the selected day (today) is open below; the other days carry an underline at the bottom
        fun underlined(tile: DayTile) = tile.children.any { it is Quad && it !== tile.skin && it.isVisible && it.y == tile.height - it.height }
        assertTrue(!underlined(tiles[0]) && shown.all { underlined(it) })
    }

    @Test
    fun changingTheLimitedDayCountRebuildsTheTiles() {
        stage = UiTestStage.create()
        UnitManager.setCurrent("metric")
        Localizer.systemLocale = "en"
        Localizer.locale = "en"
        stage.uiManager.styleRegistry!!.addInitializer(object : UiStyleRegistry.Initializer() {
            override fun initialize(control: UiControl) {
                val tile = control as DayTile
                tile.smallFontStyle = FontStyle()
                tile.mediumFontStyle = FontStyle()
                tile.defaultSkin = Quad()
            }
        }, DayTile::class)
        YoServer.instantiate("http://localhost:$PORT", "test-client")
        val infoTask = LocationInfoDownloadTask(ServerLocationInfoRequest("3067696"))
        infoTask.start()
        runUntilFinished(infoTask)
        val location = Location(YoModel.locationManager, "forecastLimitTest")
        location.select("gn:3067696")
        runUntilFinished(location.weather.forecast.loadWeather(true))
        val panel = ForecastPanel(location)
        panel.setSize(400f, 100f)
        stage.addChild(panel)
        UiTestStage.idle()
        panel.validate()

        // With a limit of 2, the panel keeps one tile for every forecast day. Only from the third
        // tile on is limitedDay set.
        panel.setLimitedDayCount(2)
        panel.validate()
        val tiles = panel.tileContainer.children.map { it as DayTile }
        assertEquals(location.weather.forecast.findForecastDayCount(), tiles.size)
        assertEquals(listOf(false, false, true), tiles.take(3).map { it.limitedDay })
    }

    companion object {
        private const val PORT = 8707

        @BeforeClass
        @JvmStatic
        fun startServer() = StandInServer.start("stubs/yoserver/server.py", PORT)
    }
}
