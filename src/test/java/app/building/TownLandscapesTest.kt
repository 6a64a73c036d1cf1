package app.building

import app.americana.AmericanaLandscape
import app.pelsaLix.StationLandscape
import app.village2.VillageTwoLandscape
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObjectContainer
import sky.LandscapeTestHost
import stubs.waitUntil
import yo.lib.gl.effects.building.lights.BuildingLights
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeInfoFactory

/**
 * The town side's landscapes, each opened on a landscape host for Tokyo: night darkens their
 * ground, and the town's building lights its windows at night only.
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

    private fun open(id: String, builder: () -> Landscape): Landscape {
        test.open(LandscapeInfoFactory(builder, """{name: "$id", type: "plugin", id: "$id", width: "1200", height: "1200", horizonLevel: "852"}"""))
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
        val builders = mapOf<String, () -> Landscape>(
            "com.yowindow.town" to { TownLandscape() },
            "com.yowindow.americana" to { AmericanaLandscape() },
            "com.yowindow.station" to { StationLandscape() },
            "com.yowindow.village2" to { VillageTwoLandscape() },
        )
        for ((id, builder) in builders) {
            val landscape = open(id, builder)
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
        val windows = findLights(open("com.yowindow.town") { TownLandscape() }).windowSheet.children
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
