/*
 * Each test opens a landscape through the host and finds the SeasonBookPart and its child parts in
 * the landscape view. It then changes the month or the moment's weather and checks those same part
 * objects. A fresh host is built before every test and disposed after it, so no state carries over
 * between the two tests.
 */
package winter

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sky.LandscapeTestHost
import java.util.Calendar
import yo.lib.gl.effects.sheep.Sheep
import yo.lib.mp.gl.landscape.parts.SeasonBookPart
import yo.lib.mp.gl.landscape.parts.SnowmanPart
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel
import yo.lib.mp.model.weather.MomentWeather

/**
 * The winter landscape opened on its view for Tokyo: in January its book shows the winter page,
 * the snowman stands and the sheep stay in; in July the summer page shows the flock on its
 * pasture and no snowman.
 */
@RunWith(RobolectricTestRunner::class)
class WinterLandscapeTest {
    private lateinit var t: LandscapeTestHost

    @Before
    fun setUp() {
        t = LandscapeTestHost()
        // Set on the host context before any landscape is opened in the test.
        t.host.context.pelsaLixModel = PelsaLixModel()
    }

    @After
    fun tearDown() {
        t.dispose()
    }

    @Test
    fun theSeasonBringsTheSnowmanOrTheFlock() {
        val landscape = t.open("com.yowindow.valley")
        val book = landscape.getLandscapeView().parts.children.filterIsInstance<SeasonBookPart>().single()
        val snowman = book.children.filterIsInstance<SnowmanPart>().single()
        val sheep = book.children.filterIsInstance<SheepPart>().single()
        // the bushes on the river's banks scroll with the river
        val river = book.children.filterIsInstance<RiverWaterPart>().single().parallaxDistance
        // Matches every part whose dob name starts with "riverBush"; the two-element list demands
        // exactly two such parts, each at the river's parallax distance.
        assertEquals(listOf(river, river), book.children.filter { it.dob?.name?.startsWith("riverBush") == true }.map { it.parallaxDistance })

        t.setMonth(Calendar.JANUARY)
        assertEquals("winter", book.seasonId)
        assertTrue(checkNotNull(snowman.dob).isVisible)
        assertEquals(0, sheep.container.children.count { it is Sheep })

        t.setMonth(Calendar.JULY)
        assertEquals("summer", book.seasonId)
        assertFalse(checkNotNull(snowman.dob).isVisible)
        // Counts only direct Sheep children of the sheep part's container; any flock size from 15
        // to 25 inclusive passes.
        assertTrue(sheep.container.children.count { it is Sheep } in 15..25)
    }

    @Test
    fun theRiverShowsItsWavesUntilTheIceTemperature() {
        // Set before opening, so the landscape opens already in summer.
        t.setMonth(Calendar.JULY)
        val landscape = t.open("com.yowindow.valley")
        val book = landscape.getLandscapeView().parts.children.filterIsInstance<SeasonBookPart>().single()
        val waves = checkNotNull(book.children.filterIsInstance<RiverWaterPart>().single().water.waveSheet)
        // Sets a debug weather carrying only this temperature, applies it and idles, so the river
        // has reacted before the assertions run.
        fun setTemperature(value: Float) {
            t.momentModel.weatherController.setDebugWeather(MomentWeather().apply { temperature.value = value })
            t.momentModel.apply()
            t.idle()
        }
        // The two values bracket the ice temperature: open at 0 and frozen at -5, with the exact
        // threshold between them left unchecked.
        setTemperature(0f)
        assertTrue("the river is open at 0°C", waves.isVisible)
        setTemperature(-5f)
        assertFalse("the river is frozen at -5°C", waves.isVisible)
    }
}
