package sample

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import app.village.VillageLandscape
import rs.lib.mp.pixi.DisplayObjectContainer
import java.util.Calendar
import sky.LandscapeTestHost
import yo.lib.mp.gl.landscape.parts.SnowmanPart

/**
 * The village opened on its view for Tokyo: its snowman stands in mid-January and is gone in
 * summer; its lanterns light at night, and a house's window while its resident is awake.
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
        val landscape = t.open("com.yowindow.village")
        assertEquals("com.yowindow.village", landscape.requireInfo().id)
        val snowman = landscape.getLandscapeView().parts.children.filterIsInstance<SnowmanPart>().single()
        t.setMonth(Calendar.JANUARY)
        t.setHour(12f)
        assertTrue(checkNotNull(snowman.dob).isVisible)
        t.setMonth(Calendar.JULY)
        t.setHour(12f)
        assertFalse(checkNotNull(snowman.dob).isVisible)
    }

    @Test
    fun theVillageLightsItsLanternsAtNightAndAHouseWhileItsResidentIsAwake() {
        val landscape = t.open("com.yowindow.village")
        val village = landscape.getLandscapeView().parts.children.filterIsInstance<VillageLandscape>().single()
        val art = checkNotNull(village.dob) as DisplayObjectContainer
        fun lit(name: String) = (art.getChildByName(name) as DisplayObjectContainer).getChildByName("light_mc").isVisible
        t.setHour(12f)
        assertEquals(listOf(false, false), listOf(lit("lantern1_mc"), lit("house1_mc")))
        // The first house's resident wakes at 7 and sleeps at 22.
        t.setHour(21f)
        assertEquals(listOf(true, true), listOf(lit("lantern1_mc"), lit("house1_mc")))
        t.setHour(3f)
        assertEquals(listOf(true, false), listOf(lit("lantern1_mc"), lit("house1_mc")))
    }
}
