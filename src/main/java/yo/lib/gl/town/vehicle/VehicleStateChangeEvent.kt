package yo.lib.gl.town.vehicle

import rs.lib.mp.gl.actor.ActorEvent

/**
 * A vehicle's state changed (0 running, 1 stopped, 2 exited).
 */
class VehicleStateChangeEvent(vehicle: Vehicle, @JvmField val state: Int, @JvmField val oldState: Int) :
    ActorEvent("stateChange", vehicle)
