package rs.lib.mp.gl.display

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.InputEvent

/**
 * Calls back when a display object is tapped: pressed and let go before the touch dispatcher took
 * the gesture for a drag (it marks a sideways drag handled and a vertical one stopped).
 */
class TapListener {
    private var target: DisplayObject? = null
    private var callback: Callback? = null
    private var isPressed = false

    fun interface Callback {
        fun handle(e: InputEvent)
    }

    private val motionListener = EventListener<InputEvent> { e ->
        when {
            e.isStart() -> isPressed = true
            e.isMove() -> if (e.isConsumed()) isPressed = false
            e.isUp() -> {
                val isTap = isPressed && !e.isConsumed() && e.getEventType() != InputEvent.TYPE_CANCEL
                isPressed = false
                if (isTap) callback?.handle(e)
            }
        }
    }

    fun add(target: DisplayObject, callback: Callback) {
        dispose()
        this.target = target
        this.callback = callback
        target.onMotion.add(motionListener)
    }

    fun dispose() {
        target?.onMotion?.remove(motionListener)
        target = null
        callback = null
        isPressed = false
    }
}
