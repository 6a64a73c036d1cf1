package yo.lib.gl.town.car

import rs.lib.mp.pixi.DisplayObject
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.vehicle.StreetVehicle
import kotlin.math.abs

/**
 * A vehicle that drives its lane across the screen: once started it speeds up to its preferred
 * speed and goes on until it passes the far border. Its cabin ("cabin" child) is lit by the air
 * light.
 */
open class Car(streetLife: StreetLife, symbolName: String) : StreetVehicle(streetLife, symbolName) {
    init {
        toDisposeOnExit = true
    }

    override fun start() {
        super.start()
        // A car placed on the street is already moving.
        if (vx == 0f && !preferredVx.isNaN()) vx = preferredVx
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        if (state != 0) return
        val t = dt.toFloat()
        tickSpeed(t, preferredVx, preferredAcceleration)
        tickMotion(t)
    }

    override fun doUpdateLight() {
        super.doUpdateLight()
        container.getChildByNameOrNull("cabin")?.let { doUpdateCabinLight(it) }
    }

    protected open fun doUpdateCabinLight(dob: DisplayObject) {
        dob.colorTransform = airLight
    }

    /**
     * Moves a car placed on another one of its lane back behind it.
     */
    override fun doFindVacantX(x: Float): Float {
        val lane = lane ?: return x
        var result = x
        for (other in lane.street.vehicles) {
            if (other === this || other.lane !== lane) continue
            val gap = (boundsWidth + other.boundsWidth) / 2
            if (abs(other.screenX - result) < gap) {
                result = other.screenX - directionSign * gap
            }
        }
        return result
    }
}
