/*
 * Places a flock of sheep on a pasture polygon, except in winter. doStart builds the depth
 * projector that doAttach hands to the flock and to each sheep, so doStart has to run first.
 * doAttach picks one of two outlines and creates the flock with a factory that builds each sheep
 * from the SheepShape display object. doDetach disposes the flock only if one was made.
 */
package winter

import app.buffer.DepthScaler
import app.bounds.PolygonBounds
import util.RandomUtils
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Quad
import yo.lib.gl.effects.sheep.Sheep
import yo.lib.gl.effects.sheep.SheepArea
import yo.lib.gl.effects.sheep.SheepFlock
import yo.lib.mp.gl.landscape.core.LandscapePart

class SheepPart : LandscapePart("sheep") {
    private lateinit var flock: SheepFlock
    private lateinit var actorProjector: DepthScaler
    /**
     * Stays false in winter, when doAttach returns early and flock is never set; doDetach checks
     * it before touching flock.
     */
    private var hasFlock = false

    override fun doAttach() {
        if (context.getDay().getSeasonId() == "winter") {
            return
        }
        hasFlock = true
        // About one attach in five uses alternateOutline.
        val outline = if (Math.random() < 0.2) alternateOutline else pastureOutline
        val polygon = PolygonBounds(outline)
        val area = SheepArea()
        area.setOutline(polygon)
        flock = SheepFlock(landscape, container, area)
        flock.setActorFactory(SheepActorFactory())
        flock.setProjector(actorProjector)
        flock.setVectorScale(vectorScale)
        val count = RandomUtils.randomInt(15, 25)
        flock.populate(count)
    }

    override fun doDetach() {
        if (hasFlock) {
            flock.dispose()
        }
    }

    override fun doStart() {
        val vectorScale = vectorScale
        actorProjector = DepthScaler()
        // At vectorScale 1 the projector is calibrated with 868, 600, 910 and 400, and its current
        // value is set to 400.
        val pivotX = 868 * vectorScale
        val pivotY = 600 * vectorScale
        val leftX = 910 * vectorScale
        val rightY = 400 * vectorScale
        actorProjector.calibrate(pivotX, pivotY, leftX, rightY)
        actorProjector.setCurrent(rightY)
        actorProjector.setScaleEnabled(false)
    }

    /**
     * The sheep's art is missing: a placeholder frame holding one white shape.
     */
    override fun buildDobForKeyOrNull(key: String?): DisplayObject? {
        // Any other key goes to the base lookup; SheepShape is built fresh on each call, so every
        // sheep gets its own frame.
        if (key != "SheepShape") return super.buildDobForKeyOrNull(key)
        val result = Bitmap2(null)
        val shape = Quad()
        shape.setSize(12f * vectorScale, 8f * vectorScale)
        shape.setColor(0xf0f0f0)
        result.addChild(shape)
        return result
    }

    private inner class SheepActorFactory : SheepFlock.ActorFactory {
        override fun create(): Sheep {
            // The cast relies on the SheepShape branch above returning a Bitmap2.
            val dob = buildDobForKeyOrNull("SheepShape") as Bitmap2
            dob.setSourceMode(2)
            val sheep = Sheep(flock, view, dob)
            sheep.setScale(1f)
            sheep.setProjector(actorProjector)
            return sheep
        }
    }

    companion object {
        private val pastureOutline = doubleArrayOf(619.2, 910.2, 570.5, 934.65, 438.7, 915.2, 552.7, 884.7, 609.7, 875.2)
        private val alternateOutline = doubleArrayOf(632.0, 859.5, 436.9, 908.25, 313.75, 872.0)
    }
}
