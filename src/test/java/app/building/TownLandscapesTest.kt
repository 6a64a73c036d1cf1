package app.building

import android.os.Looper
import app.core.BuildConfig
import java.time.Duration
import lightning.BoltEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.DisplayObjectContainer
import sky.LandscapeTestHost
import stubs.waitUntil
import yo.lib.gl.effects.building.lights.BuildingLights
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.gl.landscape.core.Landscape

/**
 * The town side's landscapes, each opened on a landscape host for Tokyo: night darkens their
 * ground, the town's building lights its windows at night only, and its thunder plays its sound
 * while the sky shows its lightning.
 */
@RunWith(RobolectricTestRunner::class)
class TownLandscapesTest {
    private lateinit var test: LandscapeTestHost

    @Before
    fun setUp() {
        test = LandscapeTestHost()
    }

    @After
    fun tearDown() {
        test.dispose()
    }

    private fun open(id: String): Landscape {
        // The registry puts the second village in debug builds only.
        val debug = BuildConfig.DEBUG
        BuildConfig.DEBUG = true
        try {
            test.open(id)
        } finally {
            BuildConfig.DEBUG = debug
        }
        // The town shows once its street's actors have loaded (their atlas decodes on a worker).
        waitUntil { test.host.landscape.getInfo()?.id == id }
        return test.host.landscape
    }

    private fun groundBrightness(landscape: Landscape): Float {
        val ground = landscape.getLandscapeView().parts.children.first { it.dob?.name == "ground" }
        val ct = checkNotNull(ground.dob).requestColorTransform()
        return ct[0] + ct[1] + ct[2]
    }

    @Test
    fun eachLandscapeOpensAndItsGroundDarkensAtNight() {
        for (id in listOf("town", "americana", "station", "village2").map { "com.yowindow.$it" }) {
            val landscape = open(id)
            assertEquals(id, landscape.getInfo()?.id)
            assertTrue(landscape.isAttached())
            test.setHour(12f)
            val noon = groundBrightness(landscape)
            test.setHour(0f)
            assertTrue("$id: the ground at midnight is darker than at noon", groundBrightness(landscape) < noon / 2)
        }
    }

    @Test
    fun theTownLightsItsWindowsAtNightOnly() {
        val windows = findLights(open("com.yowindow.town")).windowSheet.children
        assertTrue(windows.size > 100)
        fun litCount() = windows.count { it.isVisible }
        test.setHour(12f)
        assertEquals(0, litCount())
        test.setHour(20f)
        val evening = litCount()
        assertTrue("$evening of ${windows.size} windows lit in the evening", evening > windows.size / 2)
        test.setHour(3f)
        assertTrue("fewer windows lit at 3 am (${litCount()}) than in the evening ($evening)", litCount() < evening)
    }

    /**
     * The town under a thunderstorm: each burst's thunder plays through the landscape's sound pool,
     * which loads the short sound from the app's assets on the background thread.
     */
    @Test
    fun thunderPlaysItsSoundWithoutError() {
        open("com.yowindow.town")
        val thunderModel = test.host.context.thunderModel
        var thunders = 0
        thunderModel.onBoltFinish.add { e: BoltEvent -> if (e.bolt.thunderSound != null) thunders++ }
        // once its atlas has loaded (at the first burst), the sky draws each bolt's lightning
        val lightning = test.host.landscape.getLandscapeView().sky.getSky().effects
        var flashes = 0
        thunderModel.onBoltFlashStart.add { _: BoltEvent -> if (lightning.children.isNotEmpty()) flashes++ }
        val weather = MomentWeather()
        weather.sky.clouds.value = "overcast"
        weather.sky.thunderstorm.value = true
        test.momentModel.weatherController.setDebugWeather(weather)
        test.momentModel.apply()
        // Bursts come 5 to 15 seconds apart, one thunder each; a sound that fails to load throws
        // out of the looper here.
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        assertTrue("$thunders thunders in 30 s", thunders >= 2)
        assertTrue("$flashes lightnings shown", flashes >= 1)
    }

    private fun findLights(container: DisplayObjectContainer): BuildingLights {
        fun find(container: DisplayObjectContainer): BuildingLights? {
            for (child in container.children) {
                if (child is BuildingLights) return child
                if (child is DisplayObjectContainer) find(child)?.let { return it }
            }
            return null
        }
        return checkNotNull(find(container))
    }
}
