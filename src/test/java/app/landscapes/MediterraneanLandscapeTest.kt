package app.landscapes

import app.eggs.EggSprite
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.BatchRenderer
import rs.lib.mp.pixi.DisplayObjectContainer
import seaside.MotorVesselSpawner
import seaside.SeaLandscape
import seaside.SeaWaterPart
import seaside.YachtManager
import sky.LandscapeTestHost
import yo.lib.gl.effects.beaconLight.BeaconLight
import yo.lib.mp.gl.landscape.parts.SeasonBookPart
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel
import yo.lib.mp.model.weather.MomentWeather

/**
 * The seaside landscape opened on its view for Tokyo: the sea's waves rise with the wind, and the
 * beacon's light turns at night only, its tower darker at night, and a motor vessel's light is on at
 * night only; no yacht sails once it freezes.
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

    private fun setTemperature(value: Float) {
        val weather = MomentWeather()
        weather.sky.clouds.value = "clear"
        weather.temperature.value = value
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
        // The water goes below its anchor, the beacon, and each vessel channel below its steep.
        assertEquals(
            listOf("waterPart_mc", "beacon_mc", "channel4_mc", "steep3_mc", "channel3_mc", "steep2_mc", "channel2_mc", "steep1_mc", "channel1_mc"),
            sea.container.children.map { it.name }.take(9),
        )
        val beaconBody = (sea.container.getChildByNameOrNull("beacon_mc") as DisplayObjectContainer).getChildByNameOrNull("body_mc")!!

        setWind(0f)
        val sheet = checkNotNull(water.water.waveSheet)
        assertEquals(0.5f, sheet.amplitude, 0.001f)

        setWind(20f)
        assertEquals(1f, sheet.amplitude, 0.001f)

        t.setHour(0f)
        assertEquals(1, sea.container.children.filterIsInstance<BeaconLight>().size)
        val nightRed = beaconBody.colorTransform!![0]
        t.setHour(12f)
        assertEquals(0, sea.container.children.filterIsInstance<BeaconLight>().size)
        assertTrue(nightRed < beaconBody.colorTransform!![0])

        sea.children.filterIsInstance<MotorVesselSpawner>().single().specialEvent("e")
        val vessel = (sea.container.getChildByNameOrNull("channel4_mc") as DisplayObjectContainer).children.single() as Actor
        val vesselLight = vessel.getContainer().getChildByNameOrNull("light_mc")!!
        assertFalse(vesselLight.isVisible)
        t.setHour(0f)
        assertTrue(vesselLight.isVisible)
    }

    @Test
    fun theYachtsGoHomeWhenItFreezes() {
        val landscape = t.open("com.yowindow.seaside")
        t.setHour(12f)
        val sea = landscape.getLandscapeView().parts.children.filterIsInstance<SeasonBookPart>().single().children.filterIsInstance<SeaLandscape>().single()
        val yachts = sea.children.filterIsInstance<YachtManager>().single()
        setTemperature(20f)
        assertTrue(yachts.children.isNotEmpty())
        setTemperature(-5f)
        assertEquals(0, yachts.children.size)
    }

    /**
     * The seaside's night frame draws with its placeholder motor vessel and beacon light on stage
     * (images without a texture, each holding its solid shape).
     */
    @Test
    fun itsNightFrameDraws() {
        val landscape = t.open("com.yowindow.seaside")
        t.setHour(0f)
        val sea = landscape.getLandscapeView().parts.children.filterIsInstance<SeasonBookPart>().single().children.filterIsInstance<SeaLandscape>().single()
        sea.children.filterIsInstance<MotorVesselSpawner>().single().specialEvent("e")
        val batch = BatchRenderer(t.host.context.renderer)
        batch.render()
        assertTrue(batch.getLastQuadCount() > 0)
    }

    /**
     * With the egg hunt on, the seaside hides its egg in the front ground, one however often the
     * season book turns its pages.
     */
    @Test
    fun withTheEggHuntOnItsEggHidesInTheFrontGroundOnce() {
        t.host.context.pelsaLixModel.restart()
        t.setMonth(Calendar.JULY)
        val landscape = t.open("com.yowindow.seaside")
        t.setMonth(Calendar.JANUARY)
        t.setMonth(Calendar.JULY)
        val book = landscape.getLandscapeView().parts.children.filterIsInstance<SeasonBookPart>().single()
        val ground = book.children.filterIsInstance<FrontLandscape>().single().children.first().dob as DisplayObjectContainer
        assertEquals(1, ground.children.count { it is EggSprite })
    }
}
