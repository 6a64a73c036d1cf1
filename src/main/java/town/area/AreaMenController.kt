package town.area

import rs.lib.mp.script.Script
import util.RandomUtils
import yo.lib.gl.town.bench.BenchPart
import yo.lib.gl.town.creature.ArmatureBody
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.man.ManScript
import yo.lib.gl.town.street.DoorLocation
import yo.lib.gl.town.street.GateLocation
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLocation
import yo.lib.gl.town.waitarea.ManWaitScript

/**
 * The walkers of a house's front area: once started, one who reaches the area's gate from the
 * street walks in to the area's path at depth z and on to the house's door, sitting a while on the
 * area's bench first when a seat is free. The area's locations lie on its street.
 */
class AreaMenController(
    private val street: Street,
    private val bench: BenchPart,
    private val doorLocation: DoorLocation,
    private val gateLocation: GateLocation,
    private val z: Float,
) {
    private var isStarted = false

    fun start() {
        isStarted = true
    }

    /**
     * The way in for a walker at the gate; null before start, so that he leaves by the street.
     */
    fun createEnterScript(man: Man): Script? {
        if (!isStarted) return null
        val seat = bench.takeSeat(man)
        if (seat == -1) {
            return ManRouteScript(man, listOf(gateLocation, location(gateLocation.x, z), doorLocation))
        }
        // A sitter who is gone frees his seat.
        man.onDisposed.addOnce { bench.releaseSeat(man) }
        return ManRouteScript(man, listOf(gateLocation, location(gateLocation.x, z), SeatLocation(seat)))
    }

    private fun location(x: Float, z: Float): StreetLocation {
        val location = StreetLocation()
        location.road = street
        location.x = x
        location.z = z
        return location
    }

    /**
     * A seat of the bench: a walker who gets there sits down.
     */
    private inner class SeatLocation(seat: Int) : StreetLocation() {
        init {
            road = street
            x = bench.getSeatScreenX(seat)
            z = bench.z
        }

        override fun createEnterScript(man: Man): Script = SitScript(man, x)
    }

    /**
     * The walker sits facing front on the seat at screen x for 20 to 120 seconds, then gets up,
     * frees the seat and goes into the house.
     */
    private inner class SitScript(man: Man, private val seatScreenX: Float) : ManScript(man) {
        override fun doStart() {
            val groundY = man.worldY
            man.body.selectArmature(ArmatureBody.SIT_FRONT)
            man.body.requireCurrentArmature().animation.gotoAndStop(ArmatureBody.DEFAULT_ANIMATION)
            man.screenX = seatScreenX
            man.screenY = bench.seatScreenY
            val wait = ManWaitScript(man)
            wait.timeoutMs = RandomUtils.randomLong(20, 120) * 1000
            runSubScript(wait) { script ->
                bench.releaseSeat(man)
                if (script.isCancelled) return@runSubScript
                man.worldY = groundY
                val start = location(man.worldX, man.worldZ)
                runSubScript(ManRouteScript(man, listOf(start, location(man.worldX, z), doorLocation))) { finish() }
            }
        }
    }
}
