package yo.lib.mp.gl.landscape.core

import rs.lib.mp.event.Event2

/**
 * Sent on LandscapeHost.landscapeChanged once the host shows another landscape.
 */
class LandscapeChangeEvent : Event2("landscapeChange") {
    @JvmField
    var oldLandscape: Landscape? = null
    @JvmField
    var newLandscape: Landscape? = null
}
