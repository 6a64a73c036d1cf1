package airport.runaway

import app.graphics.math.SoundLibrary
import app.time.IdleTimer
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.script.Script
import rs.lib.mp.pixi.SpriteTree
import util.RandomUtils
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.gl.landscape.core.LandscapePart
import kotlin.random.Random

/**
 * The airport's planes: the part whose children hold the Plane parts. Each plane builds its body
 * from the shared aircraft sprite tree and plays its sounds through the landscape's sound pool.
 * One plane lands or takes off in turn, the next 20 to 40 seconds after; while the aircraft tree
 * is not loaded no plane comes.
 */
class PlanesPart(id: String?, path: String?) : LandscapePart(id, path) {
    /**
     * The aircraft sprite tree of the core textures; null while it is not loaded.
     */
    val spriteTree: SpriteTree?
        get() = CoreStage.instance.coreTexturesRepo.aircraftsTask.spriteTree

    fun getSoundPool(): SoundLibrary? = context.soundHandle

    /**
     * The planes' parent part; a plane finds this part as its grandparent.
     */
    private val runway = LandscapePart()
    private val spawnTimer = IdleTimer(1000, 1)
    private var landingNext = true

    private val tickListener = EventListener<Event2> {
        spawnPlane()
        scheduleNextSpawn()
    }

    init {
        add(runway)
    }

    override fun doAfterAttach() {
        spawnPlane()
        scheduleNextSpawn()
        spawnTimer.onTick.add(tickListener)
    }

    override fun doDetach() {
        spawnTimer.stop()
        spawnTimer.onTick.remove(tickListener)
        runway.removeAll()
    }

    override fun doPlay(value: Boolean) {
        if (value) scheduleNextSpawn() else spawnTimer.stop()
    }

    private fun scheduleNextSpawn() {
        spawnTimer.setDelay(RandomUtils.range(20000f, 40000f).toLong())
        spawnTimer.reset()
        spawnTimer.start()
    }

    /**
     * A landing comes in from the side, sets down past the runway's near end (a tenth of the
     * view's width in) and taxis to its far end; a takeoff rolls in from the side and climbs. Half of them go right to left.
     */
    fun spawnPlane(): Plane? {
        if (spriteTree == null) return null
        val plane = Plane("Boing1")
        runway.add(plane)
        val actor = plane.actor
        val width = view.width.toFloat()
        val vectorScale = vectorScale
        val leftward = Random.nextBoolean()
        val script = if (landingNext) {
            actor.vx = 250 * vectorScale
            actor.vy = 60 * vectorScale
            actor.setWorldX(if (leftward) width * 0.9f else width * 0.1f)
            actor.setWorldY(-60 * vectorScale)
            PlaneLanding(plane).apply {
                setRunwayStartX(width * 0.1f)
                setRunwayEndX(width * 0.9f)
                setGroundY(0f)
            }
        } else {
            actor.vx = 100 * vectorScale
            actor.setWorldY(0f)
            PlaneTakeoffScript(plane).apply {
                setMinX(0f)
                setMaxX(width)
            }
        }
        if (leftward) {
            actor.vx = -actor.vx
            actor.setFlipX(true)
        }
        landingNext = !landingNext
        script.onFinishCallback = PlaneScriptFinish(plane)
        plane.setScript(script)
        return plane
    }

    /**
     * A plane whose script ends by itself leaves; a cancelled one is being detached already.
     */
    private class PlaneScriptFinish(private val plane: Plane) : Script.OnFinishCallback {
        override fun onEvent(script: Script) {
            if (!script.isCancelled) plane.dispose()
        }
    }
}
