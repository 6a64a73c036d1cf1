/*
 * Builds a dog creature with a body from the "dog" armature factory, a numbered name, and tap
 * sounds played quietly. Each tick advances the body's animation only while it is playing, then
 * runs the base creature tick.
 */
package yo.lib.gl.town.dog

import dragonBones.ArmatureFactory

import rs.lib.mp.pixi.InputEvent

import yo.lib.gl.town.creature.Creature
import yo.lib.gl.town.creature.CreatureContext

class Dog(creatureContext: CreatureContext) : Creature(creatureContext) {
    init {
        val armatureFactory: ArmatureFactory = creatureContext.armatureFactoryCollection.getFactory("dog")
        // The shared counter is read and then incremented, so a counter of 3 names this dog
        // "dog-3" and leaves the counter at 4.
        name = "dog-" + Creature.ourNameCounter
        Creature.ourNameCounter++
        _body = DogBody(this, armatureFactory)
        tapSoundNames = arrayOf<String>("dog-05", "dog-06", "dog-07", "dog-08")
        tapVolumeFactor = 0.2f
    }

    override fun doTap(e: InputEvent) {
        makeTapSound()
    }

    val dogBody: DogBody
        get() {
            return _body as DogBody
        }

    fun randomise() {
        dogBody.randomise()
    }

    /**
     * A disposed dog skips both its animation and the base tick.
     */
    override fun tick(delta: Long) {
        if (isDisposed) return
        if (_body.isPlay) {
            _body.advanceTime(delta)
        }
        super.tick(delta)
    }

    companion object {
        const val VECTOR_SCALE = 0.35f
        const val ANIMATION_SPEED = 20f
        
    }
}
