package app.village

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Quad

/**
 * Placeholder art for the village (VillageLandscape), whose art is not shipped: the pieces its
 * parts look up by name, each one solid shape in a colour of its own, on the 960-wide view above
 * its horizon (865): seven palms (a trunk and three "leaf" fronds), the five houses (a "body_mc"
 * wall, a "light_mc" window and, where the resident keeps one, a "garland_mc" of six bulbs), four
 * lanterns (a post and a "light_mc" lamp) and the hedge behind them.
 */
object VillagePlaceholderArt {
    private const val HORIZON = 865f
    private val HOUSE_NUMBERS = intArrayOf(1, 4, 5, 6, 7)
    private val GARLAND_HOUSES = intArrayOf(1, 4, 6)

    @JvmStatic
    fun create(vectorScale: Float): DisplayObjectContainer {
        val village = DisplayObjectContainer()
        village.name = "village_mc"
        village.addChild(quad("greenBack1_mc", 0f, HORIZON - 30f, 960f, 30f, 0x2f6a2f, vectorScale))
        for (i in 0 until 7) {
            village.addChild(palm("palm" + (i + 1) + "_mc", 60f + 130f * i, vectorScale))
        }
        for (i in HOUSE_NUMBERS.indices) {
            val number = HOUSE_NUMBERS[i]
            village.addChild(house("house" + number + "_mc", 110f + 170f * i, number in GARLAND_HOUSES, vectorScale))
        }
        for (i in 0 until 4) {
            village.addChild(lantern("lantern" + (i + 1) + "_mc", 190f + 200f * i, vectorScale))
        }
        return village
    }

    private fun palm(name: String, x: Float, vectorScale: Float): DisplayObjectContainer {
        val palm = container(name, x, HORIZON, vectorScale)
        palm.addChild(quad("trunk", -3f, -70f, 6f, 70f, 0x7a5a3a, vectorScale))
        for (i in 0 until 3) {
            palm.addChild(quad("leaf" + (i + 1), -20f + 14f * i, -78f, 12f, 8f, 0x3a8a3a, vectorScale))
        }
        return palm
    }

    private fun house(name: String, x: Float, hasGarland: Boolean, vectorScale: Float): DisplayObjectContainer {
        val house = container(name, x, HORIZON, vectorScale)
        house.addChild(quad("body_mc", -25f, -40f, 50f, 40f, 0xd8c8a8, vectorScale))
        house.addChild(quad("light_mc", -6f, -28f, 12f, 12f, 0xffe070, vectorScale))
        if (hasGarland) {
            val garland = container("garland_mc", -25f, -42f, vectorScale)
            for (i in 0 until 6) {
                garland.addChild(quad("bulb" + (i + 1), 2f + 8f * i, 0f, 3f, 3f, 0xff4040, vectorScale))
            }
            house.addChild(garland)
        }
        return house
    }

    private fun lantern(name: String, x: Float, vectorScale: Float): DisplayObjectContainer {
        val lantern = container(name, x, HORIZON, vectorScale)
        lantern.addChild(quad("body_mc", -1.5f, -36f, 3f, 36f, 0x303030, vectorScale))
        lantern.addChild(quad("light_mc", -4f, -44f, 8f, 8f, 0xfff0a0, vectorScale))
        return lantern
    }

    private fun container(name: String, x: Float, y: Float, vectorScale: Float): DisplayObjectContainer {
        val result = DisplayObjectContainer()
        result.name = name
        result.x = x * vectorScale
        result.y = y * vectorScale
        return result
    }

    private fun quad(name: String, x: Float, y: Float, width: Float, height: Float, color: Int, vectorScale: Float): DisplayObject {
        val quad = Quad()
        quad.name = name
        quad.x = x * vectorScale
        quad.y = y * vectorScale
        quad.setSize(width * vectorScale, height * vectorScale)
        quad.setColor(color)
        return quad
    }
}
