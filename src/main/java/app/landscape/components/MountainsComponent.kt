/*
 * Assembles the mountain layers of a landscape: one child part per entry in mountainDistances,
 * each given that distance as its parallax depth, then a smoke component added last. Children are
 * named mountain1_mc to mountain5_mc in distance order.
 */
package app.landscape.components

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.MountainPart

class MountainsComponent : LandscapePart("mountains_mc") {
    init {
        var i = 0
        for(distance in mountainDistances) {
            // Pattern numbers start at 1, so the third distance (3000) becomes mountain3_mc, the
            // only SnowyMountain.
            val pattern = 1 + i
            val name = "mountain" + pattern + "_mc"
            val mount = if (pattern == 3) {
                val snowy = SnowyMountain(name, distance)
                snowy
            } else {
                MountainPart(name, distance)
            }
            if (pattern != 3 && pattern != 4) {
                mount.snowInWinter = true
            } else {
                mount.snowInWinter = true
            }
            // The same distance sets both the part's constructor argument and its parallax depth.
            mount.parallaxDistance = distance
            add(mount)
            i++
        }
        val smoke = SmokeComponent()
        add(smoke)
    }

    companion object {
        private var mountainDistances = floatArrayOf(750f, 1500f, 3000f, 5000f, 7000f)
    }
}
