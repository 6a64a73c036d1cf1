package app.boat

import app.core.FloatRange
import app.flying.FlyingPart
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Quad

/**
 * A boat that crosses the landscape's water now and then: each crossing is at a random distance
 * within distanceRange (meters), and the next boat sets out a random delay within delayRange
 * (ms) after the last one has left the view.
 */
class BoatPart : FlyingPart(Float.NaN) {
    @JvmField
    var distanceRange = FloatRange(400f, 700f)

    @JvmField
    var delayRange = FloatRange(1000f, 2500f)

    init {
        speed = 0.02f
    }

    override fun createFlier(): DisplayObject {
        // Placeholder art: one brown hull.
        val hull = Quad()
        hull.setSize(30f, 8f)
        hull.setColor(0x8a5a2b)
        return hull
    }

    override fun doAttach() {
        setDistance(distanceRange.random())
        super.doAttach()
    }

    override fun onCrossed() {
        setDistance(distanceRange.random())
        pauseMs = delayRange.random()
    }
}
