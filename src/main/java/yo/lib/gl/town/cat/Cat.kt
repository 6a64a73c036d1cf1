/*
 * Builds a cat creature with a numbered name, a CatBody armature from the cat factory and a tap
 * sound. A tap plays the sound and hands control to the current CatBrowseScript. Each tick
 * advances the armature animation while it plays, then runs the base creature tick.
 */
package yo.lib.gl.town.cat

import rs.lib.mp.pixi.InputEvent
import app.core.FloatRange
import app.core.Logger
import yo.lib.gl.town.creature.Creature
import yo.lib.gl.town.creature.CreatureContext

class Cat(context: CreatureContext) : Creature(context) {

    init {
        // The counter is shared by all creatures, so each new creature gets a distinct number.
        name = "cat-" + Creature.ourNameCounter
        Creature.ourNameCounter++
        val af = context.armatureFactoryCollection.getFactory("cat")
        _body = CatBody(this, af)
        tapSoundNames = arrayOf("cat-01")
    }

    override fun doTap(e: InputEvent) {
        makeTapSound()
        val script = script as? CatBrowseScript
        if (script != null) {
            script.tapped()
        } else {
            Logger.severe("Cat.onMouseDown() Not a browse script")
        }
    }

    /**
     * The cast throws if _body ever holds something other than a CatBody.
     */
    val catBody: CatBody
        get() = _body as CatBody

    fun randomise() {
        val cat = catBody
        cat.randomise()
    }

    override fun tick(joy: Long) {
        if (isDisposed) return
        if (_body.isPlay) {
            _body.advanceTime(joy)
        }
        super.tick(joy)
    }

    companion object {
        @JvmField
        val SPEED_RANGE = FloatRange(0.02f, 0.12f)
        const val ACCELERATION = 0.002f * 0.1f
        const val REGULAR_SPEED = 0.02f * 2f
        const val ANIMATION_SPEED = 10f * 2f
        const val VECTOR_SCALE = 0.25f * 2f
    }
}
