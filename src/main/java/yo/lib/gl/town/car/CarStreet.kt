package yo.lib.gl.town.car

import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLane
import yo.lib.gl.town.vehicle.StreetVehicle

/**
 * A street that vehicles drive, in lanes; it knows the vehicles on it.
 */
class CarStreet(x1: Float, z1: Float, x2: Float, z2: Float, lanes: List<StreetLane>) : Street(x1, z1, x2, z2) {
    @JvmField
    val lanes = ArrayList(lanes)
    @JvmField
    val vehicles = ArrayList<StreetVehicle>()

    fun add(vehicle: StreetVehicle) {
        vehicles.add(vehicle)
    }

    fun remove(vehicle: StreetVehicle) {
        vehicles.remove(vehicle)
    }
}
