/*
 * Spawns translucent ghosts at free landscape points while the sky is dark, and keeps one larger
 * "death" ghost alive on notable date 1. Every ghost or death claims a slot in pointsTaken, which
 * runs parallel to vectorPoints, and frees it when it finishes or is disposed, so no two share a
 * point. vectorPoints must be set before doStart, which sizes the slots. Day changes then switch
 * the delay range and create or remove death.
 */
package yo.lib.gl.town.street

import app.core.FloatRange
import app.core.Logger
import app.observable.LandscapeContextDelta
import util.RandomUtils
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.Actor2dEvent
import rs.lib.mp.pixi.DisplayObject
import yo.lib.gl.effects.halloween.Ghost
import yo.lib.gl.stage.landscape.LandscapePoint

class GhostsController(streetLife: StreetLife) : AbstractStreetSpawnController(streetLife) {
    /**
     * Non-null only while a death ghost is shown.
     */
    private var death: Ghost? = null
    /**
     * Raised in spawnGhost and lowered when each ghost finishes; doSpawn caps it at 4.
     */
    private var ghostCount = 0
    /**
     * Slot i holds the ghost standing on vectorPoints[i], or null if the slot is free.
     */
    private lateinit var pointsTaken: Array<Ghost?>
    lateinit var vectorPoints: Array<LandscapePoint>

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.day) {
            updateDelayRange()
            updateDeathLife()
        }
    }

    override fun doSpawn(populate: Boolean) {
        if (ghostCount < 4) {
            spawnGhost()
        }
    }

    override fun doCanSpawn(): Boolean {
        val context = streetLife.context
        // Spawning needs both the GHOSTS_ENABLED constant and a dark sky.
        return GHOSTS_ENABLED && context.skyLightModel.isDark()
    }

    override fun doStart() {
        // vectorPoints must already be assigned, or this lateinit access throws.
        pointsTaken = arrayOfNulls(vectorPoints.size)
        updateDelayRange()
        updateDeathLife()
    }

    override fun doProvidePopulateCount(): Int {
        return 1
    }

    private val onDeathFinish = object : EventListener<Actor2dEvent> {
        override fun onEvent(value: Actor2dEvent) {
            // When death's life ends its point is freed and it is disposed; updateDeathLife then
            // sees death as null and recreates it at a fresh point if the date still qualifies.
            releasePoint(death)
            disposeDeath()
            updateDeathLife()
        }
    }

    private fun updateDeathLife() {
        val hasHolidays = streetLife.context.getDay().isNotableDate(1)
        // With hasHolidays true and death already shown, nothing changes; only a mismatch creates
        // or removes death.
        if (hasHolidays == (death != null)) return // condition not changed
        if (hasHolidays) {
            spawnDeath()
        } else {
            disposeDeath()
        }
    }

    private fun disposeDeath() {
        val death = death ?: return
        releasePoint(death)
        // It is removed from the container only if it is still attached.
        if (death.parent != null) {
            streetLife.container.removeChild(death)
        }
        death.onFinish.remove(onDeathFinish)
        death.dispose()
        this.death = null
    }

    override fun doDispose() {
        if (death != null) {
            disposeDeath()
        }
    }

    private fun spawnDeath() {
        if (death != null) {
            throw IllegalStateException("death is not null")
        }
        val deathSymbol: DisplayObject = streetLife.actorsSpriteTree.getDisplayObject("DeathSymbol")
        val ghost = Ghost(streetLife.view, deathSymbol, "death")
        ghost.setZOrderUpdateEnabled(true)
        ghost.identityVolumeZ = IDENTITY_VOLUME_Z * streetLife.vectorScale

        streetLife.container.addChild(ghost)
        ghost.onFinish.add(onDeathFinish)

        val depthScaler = streetLife.view.projector
        val vectorScale = streetLife.vectorScale

        // Throws when every point is taken, because takeRandomPoint then returns null.
        val point = takeRandomPoint(ghost) ?: throw IllegalStateException("Required value was null.")
        ghost.worldX = point.x * vectorScale
        // A NaN y puts the ghost at world y 0.
        ghost.worldY = if (point.y.isNaN()) 0f else point.y * vectorScale
        ghost.worldZ = depthScaler.solveScale(point.z * vectorScale)

        ghost.direction = if (Math.random() < 0.5) 1 else 2
        // Gives a random life of 10000 to 25000 ms.
        ghost.lifeDelayMs = ((10 + 15 * Math.random()) * 1000L).toFloat()
        ghost.setScale(if (streetLife.context.skyLightModel.isDark()) 2f else 1f)

        ghost.start()
        death = ghost
    }

    private val onGhostFinish = object : EventListener<Actor2dEvent> {
        override fun onEvent(value: Actor2dEvent) {
            val ghost = value.actor as Ghost
            // The listener is removed first, so the disposed ghost keeps no reference to this
            // controller; then its point is freed and the count lowered.
            ghost.onFinish.remove(this)
            ghost.dispose()
            releasePoint(ghost)
            ghostCount--
        }
    }

    private fun updateDelayRange() {
        delayRange = REGULAR_DELAY_RANGE
        if (streetLife.context.getDay().isNotableDate(1)) {
            // On notable date 1 the delay is fixed at 1000; otherwise it ranges from 60000 to
            // 240000.
            delayRange = HALLOWEEN_DELAY_RANGE
        }
    }

    private fun spawnGhost() {
        Logger.info("spawnGhost()")
        // Counted before creation, so the cap of 4 in doSpawn takes effect at once.
        ghostCount++
        val view = streetLife.view
        val vectorScale = streetLife.vectorScale

        val symbolName = if (Math.random() < 0.5) "Ghost2Symbol" else "Ghost1Symbol"

        val symbol: DisplayObject = streetLife.actorsSpriteTree.getDisplayObject(symbolName)
        val ghost = Ghost(view, symbol, "ghost")
        ghost.toDisposeOnExit = true
        ghost.setBodyAlpha(0.1f)
        ghost.applyLightToFace = false
        ghost.applyLightToBody = false
        ghost.setZOrderUpdateEnabled(true)
        ghost.identityVolumeZ = IDENTITY_VOLUME_Z * streetLife.vectorScale

        ghost.lifeDelayMs = 15000f

        val point = takeRandomPoint(ghost) ?: throw IllegalStateException("Required value was null.")
        ghost.worldX = point.x * vectorScale
        ghost.worldY = if (point.y.isNaN()) 0f else point.y * vectorScale
        val projector = ghost.projector ?: throw IllegalStateException("Required value was null.")
        ghost.worldZ = projector.solveScale(point.z * vectorScale)

        streetLife.container.addChild(ghost)

        ghost.onFinish.add(onGhostFinish)
        ghost.start()
    }

    // Starts at a random point and walks forward, wrapping around, until a free point is found
    private fun randomiseVacantPointIndex(): Int {
        var index = RandomUtils.index(vectorPoints.asList())
        val n = vectorPoints.size
        var i = 0
        while (i < n) {
            if (pointsTaken[index] == null) return index
            index++
            if (index == n) index = 0
            i++
        }
        // After a full lap the index is back at its start, so this re-checks that slot and gives
        // -1 when all are full: with 3 points all taken it returns -1.
        return if (pointsTaken[index] != null) -1 else index
    }

    private fun takeRandomPoint(ghost: Ghost): LandscapePoint? {
        val index: Int = randomiseVacantPointIndex()

        if (index == -1) {
            return null
        }

        val point = vectorPoints[index]

        takePoint(index, ghost)
        return point
    }

    private fun takePoint(index: Int, ghost: Ghost) {
        if (pointsTaken[index] != null) {
            // A double take is only logged, and the new ghost overwrites the slot.
            Logger.severe("GhostsController.takePoint(), point already taken, index=" + index + ", ghost=" + ghost)
        }
        pointsTaken[index] = ghost
    }

    private fun releasePoint(ghost: Ghost?) {
        for (i in pointsTaken.indices) {
            // Only the first slot holding this ghost is cleared; a null argument matches the first
            // free slot and leaves it null.
            if (ghost == pointsTaken[i]) {
                pointsTaken[i] = null
                return
            }
        }
    }

    companion object {
        private const val GHOSTS_ENABLED = false
        private const val IDENTITY_VOLUME_Z = 805
        private val HALLOWEEN_DELAY_RANGE = FloatRange(1000f, 1000f)
        private val REGULAR_DELAY_RANGE = FloatRange(60000f, 240000f)
    }
}
