package yo.lib.gl.town.man

import yo.lib.gl.town.creature.Creature
import yo.lib.gl.town.creature.CreatureContext
import yo.lib.gl.town.street.StreetLocation
import util.RandomUtils

/**
 * A town walker drawn by the street life's armature factory of that name ("gentleman", "woman",
 * "boy", "girl"); it walks the street map at its own speed and is placed on it by
 * selectStreetLocation.
 */
open class Man(context: CreatureContext, factoryName: String) : Creature(context) {

    init {
        // The shared counter gives each walker a distinct name within the process.
        name = "man-" + Creature.ourNameCounter
        Creature.ourNameCounter++
        _body = ManBody(this, context.armatureFactoryCollection.getFactory(factoryName))
        val vectorScale = context.streetLife.vectorScale
        this.vectorScale = VECTOR_SCALE * vectorScale
        // The stride matches the ground covered whatever the walker's scale.
        animationXSpeed = ANIMATION_SPEED / this.vectorScale
        speed = REGULAR_SPEED * this.vectorScale
    }

    val manBody: ManBody
        get() = _body as ManBody

    /**
     * Picks the clothes colour and a walking speed around the regular one.
     */
    open fun randomise() {
        manBody.randomise()
        speed = RandomUtils.randomFloat(0.8f, 1.2f) * REGULAR_SPEED * vectorScale
    }

    /**
     * Puts the walker at the location's point of the street map.
     */
    fun selectStreetLocation(location: StreetLocation) {
        worldX = location.x
        worldZ = location.z
    }

    override fun tick(delta: Long) {
        if (isDisposed) return
        // The armature advances only while the body plays, so a paused walker keeps its pose.
        if (_body.isPlay) {
            _body.advanceTime(delta)
        }
        super.tick(delta)
    }

    companion object {
        const val VECTOR_SCALE = 0.35f
        const val ANIMATION_SPEED = 20f
        /**
         * In vector units per millisecond, before the walker's vector scale.
         */
        const val REGULAR_SPEED = 0.1f
    }
}
