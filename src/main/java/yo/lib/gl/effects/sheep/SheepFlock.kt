package yo.lib.gl.effects.sheep

import app.buffer.DepthScaler
import rs.lib.mp.pixi.DisplayObjectContainer
import util.RandomUtils
import yo.lib.mp.gl.landscape.core.Landscape

/**
 * A flock of sheep in the container: populate(count) asks the actor factory for each sheep and
 * places it at a random point inside the area's outline (vector units times the vector scale).
 */
class SheepFlock(
    val landscape: Landscape,
    private val container: DisplayObjectContainer,
    private val area: SheepArea,
) {
    fun interface ActorFactory {
        fun create(): Sheep
    }

    private var actorFactory: ActorFactory? = null
    private var projector: DepthScaler? = null
    private var vectorScale = 1f
    private val sheep = ArrayList<Sheep>()

    fun setActorFactory(factory: ActorFactory) {
        actorFactory = factory
    }

    fun setProjector(projector: DepthScaler) {
        this.projector = projector
    }

    fun setVectorScale(scale: Float) {
        vectorScale = scale
    }

    fun populate(count: Int) {
        val factory = checkNotNull(actorFactory)
        val outline = checkNotNull(area.outline)
        val rect = checkNotNull(outline.computeRect())
        repeat(count) {
            // Random points of the bounding box until one falls inside the outline.
            var x: Float
            var y: Float
            do {
                x = RandomUtils.randomFloat(rect.x, rect.x + rect.width)
                y = RandomUtils.randomFloat(rect.y, rect.y + rect.height)
            } while (!outline.contains(x.toDouble(), y.toDouble()) && rect.width > 0f && rect.height > 0f)
            val one = factory.create()
            one.x = x * vectorScale
            one.y = y * vectorScale
            container.addChild(one)
            sheep.add(one)
        }
    }

    fun dispose() {
        for (one in sheep) {
            container.removeChild(one)
        }
        sheep.clear()
    }
}
