package sample

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import sky.LandscapeTestHost
import yo.lib.mp.gl.landscape.parts.SnowmanPart

/**
 * The village opened on its view for Tokyo: its snowman stands in mid-January and is gone in
 * summer.
 */
@RunWith(RobolectricTestRunner::class)
class SampleLandscapeTest {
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
    fun theSnowmanStandsInWinterOnly() {
        val landscape = t.open(SampleLandscape.create())
        assertEquals("com.yowindow.village", landscape.requireInfo().id)
        val snowman = landscape.getLandscapeView().parts.children.filterIsInstance<SnowmanPart>().single()
        t.setMonth(Calendar.JANUARY)
        t.setHour(12f)
        assertTrue(checkNotNull(snowman.dob).isVisible)
        t.setMonth(Calendar.JULY)
        t.setHour(12f)
        assertFalse(checkNotNull(snowman.dob).isVisible)
    }
}
