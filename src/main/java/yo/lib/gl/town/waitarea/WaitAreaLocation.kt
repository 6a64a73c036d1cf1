package yo.lib.gl.town.waitarea

import yo.lib.gl.town.street.StreetLocation

/**
 * A spot of a wait area, on the area's street.
 */
class WaitAreaLocation(@JvmField val area: WaitArea) : StreetLocation() {
    init {
        road = area.street
    }
}
