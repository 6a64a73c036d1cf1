/*
 * Groups four pole lights, pole2_mc to pole5_mc, each a PoleLightPart at distance 400 under
 * poles_mc.
 */
package app.scenery

import yo.lib.mp.gl.landscape.core.LandscapePart

class PoleGroup : LandscapePart("poles_mc") {
    init {
        for (i in 2..5) {
            val name = "pole${i}_mc"
            add(PoleLightPart(400f, name))
        }
    }

    companion object {
    }
}
