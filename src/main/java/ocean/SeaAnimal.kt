package ocean

import app.core.FloatRange
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Quad
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.core.LandscapeActor

/**
 * A sea animal of the ocean (dolphin, killer whale, whale tail or profile): it surfaces somewhere
 * on the screen, swims one arc out of the water and back (SwimScript) and exits. Its art is a
 * plain placeholder: one solid body.
 */
class SeaAnimal(
    @JvmField val part: OceanLifePart,
    @JvmField val name: String,
    @JvmField val info: AnimalInfo
) : LandscapeActor(part.view, Quad()) {
    val body = Body(BODY_LENGTH, BODY_LENGTH * 0.3f)

    init {
        val quad = content as Quad
        quad.setSize(body.length, body.height)
        quad.setColor(if (name == "KillerWhale") 0x111111 else 0x4f6d7a)
        quad.x = -body.length / 2
        setSize(body.length, body.height)
    }

    /**
     * Picks the animal's direction, depth (sizeRange), scale (scaleRange) and a place on the
     * screen.
     */
    fun prepare() {
        setDirection(if (Random.nextBoolean()) Actor.DIRECTION_LEFT else Actor.DIRECTION_RIGHT)
        setWorldZ(info.sizeRange.random())
        setScale(info.scaleRange.random())
        val p = Point2(part.view.width * (0.1f + 0.8f * Random.nextFloat()), 0f)
        setScreenX((parent ?: part.container).globalToLocal(p, p).x)
    }

    /**
     * Places the animal at screen x at about the depth z: the depth varies by up to the spread
     * (a part of z) either way.
     */
    fun placeAt(screenX: Float, z: Float, spread: Float) {
        setWorldZ(z * (1 + (Random.nextFloat() - 0.5f) * 2 * spread))
        setScreenX(screenX)
    }

    fun start() {
        runScript(SwimScript(this))
    }

    class Body(val length: Float, val height: Float)

    /**
     * One swim arc: over the info's cycle (cycleLengthFactor x 2 s) the body rises from its swim
     * depth (swimDepth body heights under the water) to yOffsetFactor body heights over it and
     * back, moving ahead at rateFactor body lengths a second; then the animal exits.
     */
    class SwimScript(private val animal: SeaAnimal) : Script() {
        private var elapsed = 0L

        override fun doTick(elapsedMs: Long) {
            val info = animal.info
            val body = animal.body
            val cycleMs = Math.abs(info.cycleLengthFactor) * CYCLE_MS
            elapsed += elapsedMs
            val progress = (elapsed / cycleMs).coerceAtMost(1f)
            animal.setScreenX(animal.getScreenX() + animal.getDirectionSign() * info.rateFactor * body.length * animal.zScale * elapsedMs / 1000f)
            val lift = sin(progress * PI).toFloat() * (info.yOffsetFactor + info.swimDepth) - info.swimDepth
            animal.content.y = -body.height - lift * body.height
            if (progress >= 1f) {
                finish()
                animal.exited()
            }
        }
    }

    companion object {
        private const val BODY_LENGTH = 40f
        private const val CYCLE_MS = 2000f

        /**
         * What a kind of sea animal is: baseRate, the seconds between two of them; sizeRange, the
         * depths it shows at; scaleRange, its scales; the swim arc's yOffsetFactor, rateFactor,
         * cycleLengthFactor and swimDepth (see SwimScript); priority and zOffset as the ocean sets
         * them.
         */
        class AnimalInfo(
            val baseRate: Float,
            val sizeRange: FloatRange,
            val priority: Int,
            val yOffsetFactor: Float,
            val rateFactor: Float,
            val cycleLengthFactor: Float,
            val scaleRange: FloatRange,
            val swimDepth: Float,
            val zOffset: Float
        )
    }
}
