package app.airport

import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import sky.LandscapeTestHost
import yo.lib.mp.gl.landscape.core.LandscapeInfoFactory
import yo.lib.mp.gl.landscape.parts.BirdsPart
import yo.lib.mp.gl.landscape.parts.GroundPart

/**
 * The airport opened on its view for Tokyo: night darkens its airfield, and rain keeps its
 * birds down.
 */
@RunWith(RobolectricTestRunner::class)
class AirportLandscapeTest {
    private lateinit var t: LandscapeTestHost

    @Before
    fun setUp() {
        t = LandscapeTestHost()
    }

    @After
    fun tearDown() {
        t.dispose()
    }

    /**
     * The sum of the fill and fog channels of the part's tint.
     */
    private fun lightness(part: GroundPart): Float {
        val ct = checkNotNull(part.dob).requestColorTransform()
        return ct[0] + ct[1] + ct[2] + ct[4] + ct[5] + ct[6]
    }

    @Test
    fun nightDarkensTheAirfieldAndRainKeepsTheBirdsDown() {
        val landscape = t.open(LandscapeInfoFactory({ AirportLandscape() },
            """{name: "Airport", type: "plugin", id: "com.yowindow.airport", width: "960", height: "960", horizonLevel: "806"}"""))
        val parts = landscape.getLandscapeView().parts.children
        val field = parts.filterIsInstance<GroundPart>().first()
        val birds = parts.filterIsInstance<BirdsPart>().single()
        assertTrue(field.isAttached)

        t.setMonth(Calendar.JULY)
        t.setHour(12f)
        val noon = lightness(field)
        assertTrue(birds.isFlying)
        t.setHour(1f)
        val night = lightness(field)
        assertTrue("field at night ($night) is darker than at noon ($noon)", night < noon / 2)
        assertFalse(birds.isFlying)

        t.setHour(12f)
        t.setWeather("overcast", "rain")
        assertFalse(birds.isFlying)
    }
}
