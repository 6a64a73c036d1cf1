package app.landscapes

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import seaside.SeaLandscape
import seaside.SeaWaterPart
import sky.LandscapeTestHost
import yo.lib.gl.effects.beaconLight.BeaconLight
import yo.lib.mp.gl.landscape.parts.SeasonBookPart
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel
import yo.lib.mp.model.weather.MomentWeather

/**
 * The seaside landscape opened on its view for Tokyo: the sea's waves rise with the wind, and the
 * beacon's light turns at night only.
 */
@RunWith(RobolectricTestRunner::class)
class MediterraneanLandscapeTest {
    private lateinit var t: LandscapeTestHost

    @Before
    fun setUp() {
        t = LandscapeTestHost()
        t.host.context.pelsaLixModel = PelsaLixModel()
    }

    @After
    fun tearDown() {
        t.dispose()
    }

    private fun setWind(speed: Float) {
        val weather = MomentWeather()
        weather.sky.clouds.value = "clear"
        weather.wind.speed.value = speed
        t.momentModel.weatherController.setDebugWeather(weather)
        t.momentModel.apply()
        t.idle()
    }

    @Test
    fun theWavesRiseWithTheWind() {
        val landscape = t.open("com.yowindow.seaside")
        val book = landscape.getLandscapeView().parts.children.filterIsInstance<SeasonBookPart>().single()
        val sea = book.children.filterIsInstance<SeaLandscape>().single()
        val water = sea.children.filterIsInstance<SeaWaterPart>().single()

        setWind(0f)
        val sheet = checkNotNull(water.water.waveSheet)
        assertEquals(0.5f, sheet.amplitude, 0.001f)

        setWind(20f)
        assertEquals(1f, sheet.amplitude, 0.001f)

        t.setHour(0f)
        assertEquals(1, sea.container.children.filterIsInstance<BeaconLight>().size)
        t.setHour(12f)
        assertEquals(0, sea.container.children.filterIsInstance<BeaconLight>().size)
    }
}
