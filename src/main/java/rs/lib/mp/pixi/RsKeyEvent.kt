package rs.lib.mp.pixi

import rs.lib.mp.event.Event2

/**
 * A key event as the stage dispatches it (Stage.onKey); action 0 is key down. The platform
 * subclass reads the repeat count and the modifier keys' state (0 when none is held) from its
 * native event.
 */
abstract class RsKeyEvent(val action: Int, val keyCode: Int, val timestamp: Long) : Event2("key") {
    abstract fun getRepeatCount(): Int

    abstract val modifiers: Int
}
