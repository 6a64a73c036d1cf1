package vessel

import app.core.FloatRange
import kotlin.random.Random
import ocean.OceanLifePart
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Quad
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.core.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * A vessel of the ocean: an actor that crosses the ocean view at its info's speed (size, px a
 * second at the reference depth), at a depth drawn from the info's depth range (sizeRange), from
 * one side to the other, and exits once it is past the far side. Where it starts depends on its
 * spawn mode. Its art is a plain placeholder: one solid hull of the given size and colour.
 */
open class Vessel(
    @JvmField val part: OceanLifePart,
    @JvmField val name: String,
    @JvmField val info: VesselInfo,
    hullWidth: Float,
    hullHeight: Float,
    color: Int
) : LandscapeActor(part.view, Quad()) {
    private var spawnMode = SpawnMode.OFFSCREEN_INSTANT
    private var isVisibleOnScreen = true
    private var waitMs = 0L
    private var sailScript: Script? = null

    /**
     * Screen px a second at the vessel's depth.
     */
    val screenSpeed: Float
        get() = Math.abs(info.size) * zScale

    init {
        val hull = content as Quad
        hull.setSize(hullWidth, hullHeight)
        hull.setColor(color)
        // The hull stands on the water line (y 0), its draft below it.
        hull.x = -hullWidth / 2
        hull.y = -hullHeight
        setSize(hullWidth, hullHeight)
        setDirection(if (Random.nextBoolean()) Actor.DIRECTION_LEFT else Actor.DIRECTION_RIGHT)
        setWorldZ(info.sizeRange.random())
    }

    fun setSpawnMode(mode: SpawnMode) {
        spawnMode = mode
    }

    /**
     * false: the vessel starts outside the screen whatever its spawn mode.
     */
    fun setVisibleOnScreen(value: Boolean) {
        isVisibleOnScreen = value
    }

    private fun localX(globalX: Float): Float {
        val p = Point2(globalX, 0f)
        return parent?.globalToLocal(p, p)?.x ?: globalX
    }

    /**
     * How far past each screen edge the path runs: the hull's half width on screen, plus the
     * info's border length (a fraction of the hull, negative shortens it).
     */
    private val margin: Float
        get() = width * zScale * (0.5f + info.borderLength).coerceAtLeast(0f)

    private val startX: Float
        get() = if (getDirection() == Actor.DIRECTION_LEFT) localX(part.view.width.toFloat()) + margin else localX(0f) - margin

    private val endX: Float
        get() = if (getDirection() == Actor.DIRECTION_LEFT) localX(0f) - margin else localX(part.view.width.toFloat()) + margin

    /**
     * The seconds the whole crossing takes.
     */
    fun getLength(): Float {
        val speed = screenSpeed
        return if (speed == 0f) 0f else Math.abs(endX - startX) / speed
    }

    /**
     * The part of the crossing done, 0 at the start side, 1 at the far side.
     */
    fun getProgress(): Float {
        val path = endX - startX
        return if (path == 0f) 0f else ((getScreenX() - startX) / path).coerceIn(0f, 1f)
    }

    /**
     * Places the vessel as its spawn mode says (LANDSCAPE: anywhere along the screen; the
     * offscreen modes: past the start side, OFFSCREEN_DELAYED first waits the info's wait time) and
     * sets it sailing.
     */
    open fun start() {
        if (spawnMode == SpawnMode.LANDSCAPE && isVisibleOnScreen) {
            setScreenX(startX + (endX - startX) * Random.nextFloat())
        } else {
            setScreenX(startX)
        }
        waitMs = if (spawnMode == SpawnMode.OFFSCREEN_DELAYED) info.waitTime.toLong() else 0L
        val script = SailScript()
        sailScript = script
        runScript(script)
        part.onVesselLoaded(this)
    }

    /**
     * One step of the sail: the vessel moves dt ms at its speed towards the far side.
     */
    protected open fun sail(dt: Long) {
        if (waitMs > 0) {
            waitMs -= dt
            return
        }
        setScreenX(getScreenX() + getDirectionSign() * screenSpeed * dt / 1000f)
        if (getProgress() >= 1f) {
            sailScript?.cancel()
            exited()
        }
    }

    private inner class SailScript : Script() {
        override fun doTick(elapsedMs: Long) {
            sail(elapsedMs)
        }
    }

    companion object {
        /**
         * What a kind of vessel is: baseRate, the seconds between two of them; size, its speed (px a
         * second at the reference depth); sizeRange, the depths it sails at; borderLength, how far
         * past the screen edges its path runs (a part of its hull); priority, waitTime (ms an
         * OFFSCREEN_DELAYED vessel waits before it sails) and rateFactor as the ocean sets them.
         */
        open class VesselInfo(
            val baseRate: Float,
            val size: Float,
            var sizeRange: FloatRange,
            val borderLength: Float,
            val priority: Int,
            val waitTime: Int,
            var rateFactor: Float
        )

        enum class SpawnMode {
            LANDSCAPE,
            OFFSCREEN_INSTANT,
            OFFSCREEN_DELAYED,
            OFFSCREEN_LANDSCAPE
        }

        /**
         * The seconds a vessel of the info takes to cross the view at the reference depth.
         */
        @JvmStatic
        fun getSpeedScale(view: LandscapeView, info: VesselInfo): Float {
            val speed = Math.abs(info.size) * view.vectorScale
            return if (speed == 0f) 0f else view.width / speed
        }
    }
}
