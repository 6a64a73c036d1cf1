package yo.lib.gl.town.street

import rs.lib.mp.script.Script
import yo.lib.gl.town.man.Man

/**
 * A point of the street map, in world coordinates: x along the street and depth z, on its road (a
 * walker's) or its lane (a vehicle's). A vehicle's location may instead be anchored at a border
 * of the screen (anchor 1 the border it enters from, 2 the other); z NaN means a random depth of
 * the lane. Locations the street life keeps by id (gates, entrances) carry their id.
 */
open class StreetLocation {
    var id = ""
    @JvmField
    var x = Float.NaN
    @JvmField
    var z = Float.NaN
    @JvmField
    var anchor = 0
    lateinit var road: Road
    lateinit var lane: StreetLane

    /**
     * The script that takes a walker who arrives here inside; null when he can't go in.
     */
    open fun createEnterScript(man: Man): Script? {
        return null
    }
}
