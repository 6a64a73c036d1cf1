package input

import android.view.KeyEvent

import rs.lib.mp.pixi.RsKeyEvent

/**
 * Keeps the native event so the repeat count and the modifier keys can be read from it; the base class is given only the
 * action, key code and timestamp.
 */
class KeyInputEvent(nativeEvent: KeyEvent, timestamp: Long): RsKeyEvent(nativeEvent.action, nativeEvent.keyCode, timestamp) {
    private val event = nativeEvent

    override fun getRepeatCount(): Int {
        return this.event.repeatCount
    }

    override val modifiers: Int
        get() = this.event.metaState
}
