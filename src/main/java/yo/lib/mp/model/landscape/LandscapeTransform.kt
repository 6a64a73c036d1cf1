/*
 * Holds a landscape's scale and pan; copying takes the values into the receiver's own point
 * instead of sharing the source's.
 */
package yo.lib.mp.model.landscape

import rs.lib.mp.pixi.Point2

class LandscapeTransform {
    @JvmField
    var scale = 1f
    var pan = Point2(0f, 0f)

    constructor()

    constructor(source: LandscapeTransform) {
        assign(source)
    }

    fun assign(t: LandscapeTransform) {
        pan.x = t.pan.x
        pan.y = t.pan.y
        scale = t.scale
    }

    override fun toString(): String {
        return "scale=$scale, pan=${pan.x}, ${pan.y}"
    }

}
