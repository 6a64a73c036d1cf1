package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.script.Script

/**
 * A script that drives one actor. While it is the actor's script, the actor ticks it and hands it
 * the motion events and taps it receives.
 */
open class ActorBehavior(@JvmField val actor: Actor) : Script() {
    open fun doMotion(e: InputEvent) {
    }

    open fun doTap(e: InputEvent) {
    }
}
