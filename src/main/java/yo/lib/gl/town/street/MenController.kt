package yo.lib.gl.town.street

import app.observable.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import util.RandomUtils
import yo.lib.gl.town.creature.StreetWalkScript
import yo.lib.gl.town.man.ClassicCreatureFactory
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManRouteScript

/**
 * Keeps the street life's walkers: as many as the hour's density asks for (up to maxManCount), a
 * new one spawned at a street's end or out of a gate after a random delay; each walks across his
 * street, or along a route to a gate.
 */
open class MenController(@JvmField val streetLife: StreetLife) {
    val factory = ClassicCreatureFactory(streetLife.creatureContext)
    val router = Router()
    @JvmField
    var maxManCount = 8
    private val densityController = MenDensityController(streetLife.context)
    private val spawnController = UnitSpawnController(streetLife.context.ticker)
    private var manCount = 0
    private var isStarted = false

    private val onSpawn = EventListener<Any?> {
        spawn(false)
    }

    private val onContextChange = EventListener<DeltaEvent?> { e ->
        val delta = e?.delta as? LandscapeContextDelta ?: return@EventListener
        if (delta.all || delta.momentDelta != null) {
            updateExpectedCount()
        }
    }

    fun start() {
        if (isStarted) return
        isStarted = true
        spawnController.setAverageUnitLife(AVERAGE_MAN_LIFE_MS)
        spawnController.onSpawn.add(onSpawn)
        streetLife.context.deltaEvents.add(onContextChange)
        // The street starts already peopled to the hour's density.
        val count = expectedCount()
        for (i in 0 until count) spawn(true)
        updateExpectedCount()
    }

    fun dispose() {
        if (isStarted) {
            streetLife.context.deltaEvents.remove(onContextChange)
            spawnController.onSpawn.remove(onSpawn)
        }
        spawnController.dispose()
        isStarted = false
    }

    fun afterAdded(man: Man) {
        manCount++
        spawnController.setUnitCount(manCount)
    }

    fun afterRemoved(man: Man) {
        manCount--
        spawnController.setUnitCount(manCount)
    }

    private fun expectedCount(): Int {
        if (streetLife.manStreetIndices.isEmpty()) return 0
        return Math.round(densityController.findCurrentDensity() * maxManCount)
    }

    private fun updateExpectedCount() {
        spawnController.setExpectedUnitCount(expectedCount())
    }

    /**
     * A walker on a random street: when populating, anywhere along it, else at one of its ends or
     * out of a gate.
     */
    private fun spawn(populate: Boolean) {
        if (streetLife.manStreetIndices.isEmpty()) return
        val man = factory.createRandom()
        man.randomise()
        val gates = streetLife.gateLocations
        if (!populate && gates.isNotEmpty() && Math.random() < GATE_CHANCE) {
            val gate = streetLife.randomiseGate()
            gate.selected(man)
            man.selectStreetLocation(gate)
            streetLife.addActor(man)
            gate.spawn(man)
            val exitScript = gate.createExitScript(man, 0f)
            if (exitScript != null) {
                man.runScript(exitScript)
                return
            }
            val finish = randomiseRouteFinish(man, gate)
            man.runScript(ManRouteScript(man, router.buildRoute(gate, finish)))
            return
        }
        val street = randomiseStreet()
        val location = if (populate) randomiseStreetLocation(street) else randomiseStreetEntrance(street)
        man.selectStreetLocation(location)
        // A walker at an end heads into the street; one inside it goes either way.
        man.direction = when {
            location.x <= street.x1 -> 2
            location.x >= street.x2 -> 1
            else -> if (Math.random() < 0.5) 1 else 2
        }
        streetLife.addActor(man)
        val script = StreetWalkScript(man, street)
        script.targetAnchor = if (man.direction == 2) 2 else 1
        man.runScript(script)
    }

    fun randomiseStreet(): Street {
        val index = RandomUtils.pickRandom(streetLife.manStreetIndices)
        return streetLife.roads[index] as Street
    }

    /**
     * A point just beyond one of the street's ends, at a random depth within the street.
     */
    fun randomiseStreetEntrance(street: Street): StreetLocation {
        val location = StreetLocation()
        location.road = street
        location.x = if (Math.random() < 0.5) street.x1 else street.x2
        location.z = RandomUtils.randomFloat(street.z2, street.z1)
        return location
    }

    /**
     * A random point of the street.
     */
    fun randomiseStreetLocation(street: Street): StreetLocation {
        val location = StreetLocation()
        location.road = street
        location.x = RandomUtils.randomFloat(street.x1, street.x2)
        location.z = RandomUtils.randomFloat(street.z2, street.z1)
        return location
    }

    /**
     * Where a walker standing at start goes next: another gate, or the far end of his street.
     */
    fun randomiseRouteFinish(man: Man, start: StreetLocation): StreetLocation {
        if (streetLife.haveGates() && Math.random() < GATE_CHANCE) {
            val gate = streetLife.randomiseGate(start)
            if (gate !== start) return gate
        }
        val street = streetLife.findStreetForZ(start.z) ?: randomiseStreet()
        val location = StreetLocation()
        location.road = street
        // The nearer end is left behind: the walker crosses the street.
        location.x = if (start.x - street.x1 < street.x2 - start.x) street.x2 else street.x1
        location.z = start.z
        return location
    }

    /**
     * Routes on the street map: from the start along its street, then across to the finish.
     */
    class Router {
        fun buildRoute(start: StreetLocation, finish: StreetLocation): List<StreetLocation> {
            return listOf(start, finish)
        }
    }

    companion object {
        private const val AVERAGE_MAN_LIFE_MS = 60000f
        private const val GATE_CHANCE = 0.3
    }
}
