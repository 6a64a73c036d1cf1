/*
 * Creature whose body is built from the horse2 armature factory with pivots included; its tick
 * advances the body's animation only while the body plays and the creature is not disposed.
 */
package yo.lib.gl.animals.horse2

import yo.lib.gl.town.creature.Creature
import yo.lib.gl.town.creature.CreatureContext

class Horse2(context: CreatureContext) : Creature(context) {
    init {
        val armatureFactory = context.armatureFactoryCollection.getFactory("horse2")
        armatureFactory.setIncludePivot(true)
        _body = Horse2Body(this, armatureFactory)
    }




    override fun tick(elapsed: Long) {
        if (!isDisposed) {
            // Body time advances before the base creature tick.
            if (_body.isPlay) {
                _body.advanceTime(elapsed)
            }
            super.tick(elapsed)
        }
    }

    companion object {
        const val ANIMATION_SPEED = 10.0f
        const val REGULAR_SPEED = 0.005f
        const val VECTOR_SCALE = 2.0f
    }
}
