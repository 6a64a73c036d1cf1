/*
 * Each test builds a fresh LandscapeTestHost in setUp and disposes it in tearDown, so no
 * landscape, model or thread registration carries over between tests. The helpers reach the
 * ClassicSky through the host's current landscape view. Tests change the hour or the debug weather
 * through the moment model, then run the main looper so the sky has caught up before anything is
 * asserted.
 */
package sky

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Quad
import rs.lib.mp.task.Task2
import sky2.ClassicSky
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.model.weather.MomentWeather

/**
 * The default landscape, the sky, shown by a landscape host for Tokyo: its sky follows the time
 * of day and the weather, and its parts attach and detach with it.
 */
@RunWith(RobolectricTestRunner::class)
class SkyLandscapeTest {
    private lateinit var test: LandscapeTestHost
    private val host get() = test.host
    private val momentModel get() = test.momentModel

    @Before
    fun setUp() {
        test = LandscapeTestHost()
    }

    @After
    fun tearDown() {
        // Unregisters the controller that the host registered for the current thread.
        test.dispose()
    }

    private fun idle() = test.idle()

    private val sky: ClassicSky
        get() = host.landscape.getLandscapeView().sky.getSky()

    private fun setHour(hour: Float) = test.setHour(hour)

    /**
     * Brightness of the sky model's first colour point, which the assertions treat as the zenith.
     */
    private val zenithBrightness: Float
        get() = ColorUtil.brightness(sky.skyModel.colorPoints[0].color)

    @Test
    fun nightDarkensTheSkyAndBringsOutTheStars() {
        assertTrue(host.landscape is SkyLandscape)
        setHour(12f)
        val noon = zenithBrightness
        assertTrue(sky.skyModel.isSunVisible)
        setHour(0f)
        // Midnight must be under half the noon value. For example, a noon brightness of 0.8 needs
        // midnight below 0.4.
        assertTrue("zenith at midnight ($zenithBrightness) is darker than at noon ($noon)", zenithBrightness < noon / 2)
        assertFalse(sky.skyModel.isSunVisible)
        assertFalse(sky.skyModel.isStarsHidden())
    }

    @Test
    fun anOvercastSkyCoversTheSkyAndHidesTheSun() {
        setHour(12f)
        val overcast = sky.getChildByName("overcast") as DisplayObjectContainer
        // At noon, under the weather the host starts with, the overcast layer's first child is
        // hidden.
        assertFalse(overcast.children[0].isVisible)

        val weather = MomentWeather()
        weather.sky.clouds.value = "overcast"
        momentModel.weatherController.setDebugWeather(weather)
        momentModel.apply()
        // Runs the queued looper work so the applied weather reaches the sky before the checks.
        idle()

        // Zero tolerance: the alpha must be exactly 1.
        assertEquals(1f, overcast.children[0].alpha, 0f)
        assertTrue(overcast.children[0].isVisible)
        assertFalse(sky.skyModel.isSunVisible)
    }

    @Test
    fun theDebugPanelsAirplaneKeySendsAPlaneAcrossTheSky() {
        // the event the debug panel's "a" button sends (DebugPanelController.spawnAirplane)
        host.landscape.specialEvent("spawnAirplane")
        // One special event must add exactly one child to the planes container.
        assertEquals(1, sky.planes.children.size)
    }

    /**
     * A part whose display object is a bare Quad. A null preload task means it has nothing to wait
     * for, so it attaches as soon as it is added.
     */
    private class MarkerPart(name: String, private val preloadTask: Task2? = null) : LandscapePart(name) {
        override fun doCreateDob() = Quad()
        override fun doCreatePreloadTask() = preloadTask
    }

    @Test
    fun partsAttachToAnAttachedLandscapeOncePreloadedAndDetachWithIt() {
        val parts = host.landscape.getLandscapeView().parts
        val ready = MarkerPart("ready")
        parts.add(ready)
        assertTrue(ready.isAttached)
        val readyDob = checkNotNull(ready.dob)
        assertTrue(readyDob.isOnStage())

        val preload = object : Task2() {
            override fun doStart() {}
        }
        val loading = MarkerPart("loading", preload)
        parts.add(loading)
        // While its preload task is unfinished, the part stays detached.
        assertFalse(loading.isAttached)
        preload.start()
        // Starting then finishing the task completes it, and the idle lets the completion's
        // follow-up run so the part attaches.
        preload.done()
        idle()
        assertTrue(loading.isAttached)

        // Detaching the landscape detaches every part and takes their display objects off the
        // stage.
        host.landscape.detach()
        assertFalse(ready.isAttached)
        assertFalse(loading.isAttached)
        assertFalse(readyDob.isOnStage())
    }
}
