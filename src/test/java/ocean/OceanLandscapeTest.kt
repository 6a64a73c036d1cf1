package ocean

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sky.LandscapeTestHost
import yo.lib.mp.gl.landscape.parts.BirdsPart
import java.util.Calendar
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * The ocean opened as the app opens it, for Tokyo: its seagulls stay away in rain, and with ice
 * on, the winter sea freezes and its ships and animals go.
 */
@RunWith(RobolectricTestRunner::class)
class OceanLandscapeTest {
    private lateinit var t: LandscapeTestHost

    @Before
    fun setUp() {
        t = LandscapeTestHost()
    }

    @After
    fun tearDown() {
        t.dispose()
    }

    @Test
    fun rainSendsTheSeagullsAwayAndIceFreezesTheWinterSea() {
        t.setMonth(Calendar.JULY)
        t.open("com.yowindow.ocean")
        // the preload gives up its downloads (no appdata server here) after its 2 s timeout
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) }
        val ocean = t.host.landscape as OceanLandscape
        val seagulls = ocean.getLandscapeView().parts.children.filterIsInstance<BirdsPart>().single()
        t.setWeather("clear")
        assertTrue(seagulls.isFlying)
        t.setWeather("overcast", "rain")
        assertFalse(seagulls.isFlying)

        val info = ocean.requireInfo()
        info.customJson = JsonObject(mapOf("ice" to JsonPrimitive(true)))
        info.invalidateAll()
        info.apply()
        t.idle()
        assertNotNull(ocean.oceanLifePart.parent)
        t.setMonth(Calendar.JANUARY)
        assertNull(ocean.oceanLifePart.parent)
    }
}
