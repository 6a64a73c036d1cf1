package yo.lib.gl.town.street

import rs.lib.mp.event.EventListener
import util.RandomUtils
import yo.lib.gl.town.cat.Cat
import yo.lib.gl.town.cat.CatBrowseScript

/**
 * Lets a cat stroll along one of the walkers' streets now and then: at most one at a time, from
 * one end of the street; it walks, sits and turns as its browse script decides and is gone once
 * it passes the other end.
 */
class CatsController(private val streetLife: StreetLife) {
    private val spawnController = UnitSpawnController(streetLife.context.ticker)

    private val onSpawn = EventListener<Any?> {
        spawn()
    }

    fun start() {
        spawnController.setAverageUnitLife(AVERAGE_CAT_DELAY_MS)
        spawnController.onSpawn.add(onSpawn)
        spawnController.setExpectedUnitCount(if (streetLife.manStreetIndices.isEmpty()) 0 else 1)
    }

    fun dispose() {
        spawnController.onSpawn.remove(onSpawn)
        spawnController.dispose()
    }

    private fun spawn() {
        val street = streetLife.menController.randomiseStreet()
        val cat = Cat(streetLife.creatureContext)
        cat.randomise()
        cat.vectorScale = Cat.VECTOR_SCALE * streetLife.vectorScale
        cat.animationXSpeed = Cat.ANIMATION_SPEED / cat.vectorScale
        cat.speed = Cat.REGULAR_SPEED * cat.vectorScale
        cat.preferredSpeed = cat.speed
        // It enters at one end and heads for the other.
        cat.direction = if (Math.random() < 0.5) 1 else 2
        cat.worldX = if (cat.direction == 2) street.x1 else street.x2
        cat.worldZ = RandomUtils.randomFloat(street.z2, street.z1)
        cat.toDisposeOnExit = true
        streetLife.addActor(cat)
        spawnController.setUnitCount(1)
        cat.onDisposed.add(EventListener {
            spawnController.setUnitCount(0)
        })
        val script = CatBrowseScript(cat)
        script.left = street.x1
        script.right = street.x2
        script.onFinishSignal.add(EventListener { e ->
            if (e.script.isCancelled) return@EventListener
            cat.exited()
        })
        cat.runScript(script)
    }

    companion object {
        private const val AVERAGE_CAT_DELAY_MS = 120000f
    }
}
