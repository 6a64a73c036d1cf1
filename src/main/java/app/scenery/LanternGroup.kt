/*
 * Groups five lantern parts, lantern1_mc to lantern5_mc, each a PoleLightPart at distance 400
 * under lanterns_mc.
 */
package app.scenery

import yo.lib.mp.gl.landscape.core.LandscapePart

class LanternGroup : LandscapePart("lanterns_mc") {
    init {
        for (i in 1..5) {
            val lanternName = "lantern${i}_mc"
            add(PoleLightPart(400f, lanternName))
        }
    }

    companion object
}
