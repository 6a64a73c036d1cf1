package model

import app.observable.LandscapeContextDelta

/**
 * What changed in a sky model (SkyModel): everything, its size or position, the sky itself (a
 * landscape context change, kept as skyDelta) or the sun.
 */
class ViewUpdateEvent {
    @JvmField
    var all = false
    @JvmField
    var sizeChanged = false
    @JvmField
    var positionChanged = false
    @JvmField
    var sunChanged = false
    @JvmField
    var skyDelta: LandscapeContextDelta? = null
}
