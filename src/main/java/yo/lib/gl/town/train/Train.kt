package yo.lib.gl.town.train

import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.gl.town.vehicle.Vehicle
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * A train running across the view, headed by its locomotive: once started it goes at vx until it
 * passes the far border. Now and then it lets off a boost of steam (releasingBoostSteam), which
 * its locomotive shows.
 */
class Train(landscapeView: LandscapeView) : Vehicle(landscapeView, DisplayObjectContainer()) {
    /**
     * Dispatches the new value of releasingBoostSteam.
     */
    val onBoostSteamChange = Signal<Boolean>()

    var releasingBoostSteam = false
        set(value) {
            if (field == value) return
            field = value
            onBoostSteamChange.dispatch(value)
        }

    init {
        toDisposeOnExit = true
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        if (state != 0) return
        screenX += vx * dt * directionSign
        if (directionSign > 0 && screenX > rightBorderX || directionSign < 0 && screenX < leftBorderX) {
            exited()
        }
    }
}
