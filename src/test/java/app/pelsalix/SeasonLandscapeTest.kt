package app.pelsalix

import app.eggs.EggSprite
import house.House
import house.Lantern
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObjectContainer
import sky.LandscapeTestHost
import java.util.Calendar
import yo.lib.mp.gl.landscape.parts.SeasonBookPart
import yo.lib.mp.gl.landscape.parts.SnowmanPart
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel

/**
 * The pagoda landscape opened on its view for Tokyo: its season book turns to the winter page in
 * January, where the snowman stands, and back to summer in July; the house's lantern is lit at
 * night only.
 */
@RunWith(RobolectricTestRunner::class)
class SeasonLandscapeTest {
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

    @Test
    fun theSeasonBookTurnsToWinterAndTheSnowmanStands() {
        t.setHour(0f)
        val landscape = t.open("com.yowindow.oriental")
        val book = landscape.getLandscapeView().parts.children.filterIsInstance<SeasonBookPart>().single()
        val snowman = book.children.filterIsInstance<SnowmanPart>().single()
        val lantern = book.children.filterIsInstance<House>().single().children.filterIsInstance<Lantern>().single()
        // opened at night, the lantern shows its lit look at once
        assertFalse(lantern.container.getChildByName("off_mc").isVisible)

        t.setMonth(Calendar.JANUARY)
        assertEquals("winter", book.seasonId)
        assertTrue(snowman.isAttached)
        assertTrue(checkNotNull(snowman.dob).isVisible)

        t.setMonth(Calendar.JULY)
        assertEquals("summer", book.seasonId)
        assertFalse(checkNotNull(snowman.dob).isVisible)
        // the water stones hold one egg however often the book turns its pages
        val stones = book.children.first { it.dob?.name == "rightWaterStones_mc" }.dob as DisplayObjectContainer
        assertEquals(1, stones.children.count { it is EggSprite })

        val lit = lantern.container.getChildByName("on_mc")
        t.setHour(0f)
        assertTrue(lit.isVisible)
        t.setHour(12f)
        assertFalse(lit.isVisible)
    }
}
