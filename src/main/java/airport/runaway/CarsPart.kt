/*
 * Runs a small traffic loop of cars driving sideways across the view. On attach it places one or
 * two cars at random x positions, then a timer adds one car at a screen edge each time it fires
 * and re-arms itself with a new random delay. Every car is added as a child of this part, so
 * detaching stops the timer, drops the listener and removes all children. Pausing stops the timer,
 * and resuming starts a fresh random delay instead of finishing the old one.
 */
package airport.runaway

import app.observable.LandscapeContextDelta
import app.time.IdleTimer
import util.RandomUtils
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.landscape.core.LandscapePart
import kotlin.math.floor
import kotlin.random.Random

class CarsPart(id: String?, path: String?): LandscapePart(id, path) {
    private val spawnTimer = IdleTimer(1000, 1)

    private val tickListener = object : EventListener<Event2> {
        override fun onEvent(value: Event2) {
            // The listener is removed in doDetach, so a tick can only arrive while attached.
            check(isAttached) { "CarsPart is not attached" }
            spawnCar()
            scheduleNextSpawn()
        }
    }

    private fun update() {
        updateLight()
    }

    override fun doDetach() {
        spawnTimer.stop()
        spawnTimer.onTick.remove(tickListener)
        this.removeAll()
    }

    override fun doAttach() {
        spawnCars()
        scheduleNextSpawn()
        // The listener is added after the timer is armed, and doDetach removes it in reverse
        // order.
        spawnTimer.onTick.add(tickListener)
    }


    private fun spawnCars() {
        // floor(random * 2) is 0 or 1, so n is 1 or 2.
        val n = 1 + floor(Math.random() * 2).toInt()
        for (i in 0 until n) {
            spawnCarAtRandom()
        }
    }

    private fun randomSpeed(): Float {
        // The base speed falls in [20, 70) and is scaled by vectorScale at the call sites.
        return (20f + 50 * Math.random()).toFloat()
    }

    private fun spawnCarAtRandom(): RunawayCar {
        val vectorScale = vectorScale
        val car = RunawayCar()
        add(car)
        val actor = car.actor
        actor.vx = randomSpeed() * vectorScale
        // The start x runs from -width/2 to just under view.width + width/2, so a car can begin
        // half off either edge. For example, view 800 and width 40 give -20 up to 819.
        actor.setWorldX(-actor.width / 2f + floor(Random.nextFloat() * (view.width + actor.width)))
        actor.setWorldY(5 * vectorScale)
        // Half of the cars drive leftward, with the sprite mirrored to match.
        if (Math.random() < 0.5) {
            actor.vx = -actor.vx
            actor.setFlipX(true)
        }
        car.startScript()
        return car
    }

    private fun spawnCar(): RunawayCar {
        val vectorScale = vectorScale
        val car = RunawayCar()
        add(car)
        val actor = car.actor
        actor.vx = randomSpeed() * vectorScale
        // The centre sits half a width left of the view, so the car enters fully from off-screen.
        // The flipped case mirrors this on the right.
        actor.setWorldX(-actor.width / 2f)
        actor.setWorldY(5 * vectorScale)
        if (Math.random() < 0.5) {
            actor.setWorldX(view.width + actor.width / 2f)
            actor.vx = -actor.vx
            actor.setFlipX(true)
        }
        car.startScript()
        return car
    }

    private fun scheduleNextSpawn() {
        val delay = RandomUtils.range(10000f, 20000f).toLong()
        spawnTimer.setDelay(delay)
        // The timer is reset before starting so the whole new delay is counted from now.
        spawnTimer.reset()
        spawnTimer.start()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all) {
            update()
            return
        }
        if (delta.light) updateLight()
    }

    override fun doPlay(play: Boolean) {
        if (play) {
            scheduleNextSpawn()
        } else {
            spawnTimer.stop()
        }
    }

    private fun updateLight() {
    }

    /**
     * RunawayCar calls this when its scroll script ends without being cancelled.
     */
    fun disposeCar(car: RunawayCar) {
        car.dispose()
    }

}
