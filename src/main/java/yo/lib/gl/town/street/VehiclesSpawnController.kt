package yo.lib.gl.town.street

import app.core.FloatRange
import yo.lib.gl.town.vehicle.StreetVehicle

/**
 * Sends a vehicle of one symbol along a random car lane now and then, from the border it enters
 * at; the street starts without one.
 */
abstract class VehiclesSpawnController(streetLife: StreetLife, private val symbolName: String, delayRange: FloatRange) :
    AbstractStreetSpawnController(streetLife) {
    init {
        this.delayRange = delayRange
    }

    override fun doCanSpawn(): Boolean = streetLife.carStreetIndices.isNotEmpty()

    override fun doProvidePopulateCount(): Int = 0

    override fun doSpawn(populate: Boolean) {
        val vehicle = Rider(streetLife, symbolName)
        vehicle.randomise()
        vehicle.randomiseLocation(!populate)
        vehicle.start()
    }

    /**
     * Rides its lane at its preferred speed until it passes the far border.
     */
    private class Rider(streetLife: StreetLife, symbolName: String) : StreetVehicle(streetLife, symbolName) {
        init {
            toDisposeOnExit = true
        }

        override fun start() {
            super.start()
            vx = preferredVx
        }

        override fun tick(dt: Long) {
            super.tick(dt)
            if (state == 0) tickMotion(dt.toFloat())
        }
    }
}

/**
 * Bicycles on the car streets.
 */
class BikesController(streetLife: StreetLife) :
    VehiclesSpawnController(streetLife, "BikeSymbol", FloatRange(30000f, 120000f))

/**
 * Motorbikes on the car streets.
 */
open class MotorbikesController(streetLife: StreetLife) :
    VehiclesSpawnController(streetLife, "MotorbikeSymbol", FloatRange(60000f, 240000f))

/**
 * Horse carriages on the car streets.
 */
class CarriagesController(streetLife: StreetLife) :
    VehiclesSpawnController(streetLife, "CarriageSymbol", FloatRange(120000f, 480000f))
