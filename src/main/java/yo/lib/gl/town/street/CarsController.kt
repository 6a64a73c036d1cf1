package yo.lib.gl.town.street

import rs.lib.mp.event.EventListener
import util.RandomUtils
import yo.lib.gl.town.car.Car
import yo.lib.gl.town.car.Mustang
import yo.lib.gl.town.car.Pobeda
import yo.lib.gl.town.car.SchoolBus
import yo.lib.gl.town.car.Taxi
import yo.lib.gl.town.car.WvBug

/**
 * Keeps cars on the street life's car streets: it starts with maxCarCount cars spread over the
 * lanes, then, whenever fewer drive, sends a new one in from a screen border after a random delay.
 */
open class CarsController(@JvmField val streetLife: StreetLife) {
    @JvmField
    var maxCarCount = 4
    private val spawnController = UnitSpawnController(streetLife.context.ticker)
    private var carCount = 0
    private var isStarted = false

    private val onSpawn = EventListener<Any?> {
        spawn(false)
    }

    fun start() {
        if (isStarted || streetLife.carStreetIndices.isEmpty()) return
        isStarted = true
        spawnController.setAverageUnitLife(AVERAGE_CAR_LIFE_MS)
        spawnController.onSpawn.add(onSpawn)
        for (i in 0 until maxCarCount) spawn(true)
        spawnController.setExpectedUnitCount(maxCarCount)
    }

    fun dispose() {
        if (isStarted) spawnController.onSpawn.remove(onSpawn)
        spawnController.dispose()
        isStarted = false
    }

    fun afterAdded(car: Car) {
        carCount++
        spawnController.setUnitCount(carCount)
    }

    fun afterRemoved(car: Car) {
        carCount--
        spawnController.setUnitCount(carCount)
    }

    /**
     * A car of a random model: a taxi, a sports car, a bug, a Pobeda or, now and then, a school
     * bus.
     */
    protected open fun createCar(): Car {
        if (Math.random() < 0.1) return SchoolBus(streetLife)
        return when (RandomUtils.randomInt(0, 3)) {
            0 -> Taxi(streetLife).also { it.taxi = Math.random() < 0.5 }
            1 -> Mustang(streetLife).also { it.style = RandomUtils.randomInt(Mustang.SPORT, Mustang.COUPE) }
            2 -> WvBug(streetLife)
            else -> Pobeda(streetLife)
        }
    }

    /**
     * When populating, the car is placed anywhere along its lane, else at the border it enters
     * from.
     */
    private fun spawn(populate: Boolean) {
        val car = createCar()
        car.randomise()
        car.randomiseLocation(!populate)
        car.start()
    }

    companion object {
        private const val AVERAGE_CAR_LIFE_MS = 20000f
    }
}
