package airport.runaway

import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.script.TimerScript

/**
 * Base for scripts that move one plane's actor. getActor needs the plane to have built its actor.
 */
open class PlaneScript(plane: Plane) : TimerScript() {
    @JvmField
    var plane: Plane

    /**
     * The time of the previous tick, in milliseconds; a script steps its plane by the time since.
     */
    @JvmField
    protected var lastTime = 0L

    init {
        this.plane = plane
    }

    fun getActor(): Actor {
        return this.plane.actor
    }
}
