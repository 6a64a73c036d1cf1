package app.building

import app.task.DobTreeLoader
import app.task.FbDob
import com.google.flatbuffers.FlatBufferBuilder
import dragonBones.objects.DragonBonesData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.gl.dragonBones.ArmatureFactoryCollection
import rs.lib.mp.pixi.BaseTexture
import rs.lib.mp.pixi.SpriteTree
import sky.LandscapeTestHost
import yo.lib.gl.town.car.Car
import yo.lib.gl.town.man.Man
import yo.lib.mp.gl.landscape.core.LandscapeInfoFactory

/**
 * The town's street life on the town landscape (Tokyo): with its actors' art (placeholder
 * containers, as the art does not ship) its road gets its cars and its pavement people, and the
 * cars' headlights are on at night only.
 */
@RunWith(RobolectricTestRunner::class)
class TownStreetLifeTest {
    private val test = LandscapeTestHost()

    @After
    fun tearDown() {
        test.dispose()
    }

    /**
     * The actors' sprite tree: each symbol the cars ask for, as plain containers.
     */
    private fun actorsTree(): SpriteTree {
        val b = FlatBufferBuilder()
        fun dob(name: String, symbol: Boolean, vararg children: Int): Int {
            val vector = if (children.isEmpty()) 0 else b.createVectorOfTables(children)
            val nameOffset = b.createString(name)
            val mask = if (symbol) b.createString("true") else 0
            b.startTable(12)
            b.addOffset(0, nameOffset, 0)
            b.addOffset(8, mask, 0)
            b.addOffset(11, vector, 0)
            return b.endTable()
        }
        fun symbol(name: String, vararg children: String) = dob(name, true, *children.map { dob(it, false) }.toIntArray())
        val kids = dob("kids", false, *(1..7).map { dob("k$it", false) }.toIntArray())
        val symbols = intArrayOf(symbol("TaxiSymbol", "taxi_light", "checkers"), symbol("MustangSymbol", "sport", "coupe"),
            symbol("WvBugSymbol"), symbol("PobedaSymbol"), dob("SchoolBusSymbol", true, dob("cabin", false, dob("body", false), kids)),
            symbol("HeadLight"), symbol("GroundHeadLightMask"))
        val vector = b.createVectorOfTables(symbols)
        b.startTable(12)
        b.addOffset(11, vector, 0)
        b.finish(b.endTable())
        val renderer = test.host.context.renderer
        val texture = BaseTexture(renderer.manager, 0).also { renderer.manager.register(it) }
        return SpriteTree(texture, DobTreeLoader.parse(b.sizedByteArray(), "FbDisplayObject") as FbDob)
    }

    @Test
    fun theStreetHasCarsAndPeopleAndTheCarsLightTheirHeadlightsAtNight() {
        val town = test.open(LandscapeInfoFactory({ TownLandscape() },
            """{name: "town", type: "plugin", id: "com.yowindow.town", width: "1200", height: "1200", horizonLevel: "852"}"""))
        val street = town.getLandscapeView().parts.children.filterIsInstance<TownStreetLife>().single()
        // The art does not ship, so the street waits hidden for its actors.
        assertFalse(street.isAttached)
        test.setHour(8.5f)
        // The actors as ClassicTownActorsPreloadTask hands them on.
        val tree = actorsTree()
        street.actorsSpriteTree = tree
        street.armatureFactoryCollection = ArmatureFactoryCollection(tree).also { collection ->
            listOf("gentleman", "woman", "boy", "girl", "cat", "dog").forEach { collection.addSkeletonData(it, DragonBonesData(null)) }
        }
        street.setVisible(true)
        test.idle()

        val actors = street.container.children
        val cars = actors.filterIsInstance<Car>()
        assertEquals(4, cars.size)
        assertTrue("people walk the pavement at rush hour", actors.count { it is Man } > 0)
        fun headlightsOn() = cars.count { it.getChildByName("head_light").isVisible }
        assertEquals(0, headlightsOn())
        test.setHour(23f)
        assertEquals(4, headlightsOn())
        test.setHour(12f)
        assertEquals(0, headlightsOn())
    }
}
