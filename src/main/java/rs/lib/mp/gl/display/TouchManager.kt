/*
 * Keeps one TapListener per display object, so adding a handler again for the same target replaces
 * its earlier handler. removeAll detaches every listener and forgets all targets.
 */
package rs.lib.mp.gl.display

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.InputEvent

/**
 * Calls each display object's handler when that object is tapped (see TapListener).
 */
class TouchManager {
    private val listeners = HashMap<DisplayObject, TapListener>()

    abstract class Handler {
        abstract fun handle(event: InputEvent)
    }

    fun add(target: DisplayObject, handler: Handler) {
        val listener = listeners.getOrPut(target) { TapListener() }
        listener.add(target, TapListener.Callback { handler.handle(it) })
    }

    fun removeAll() {
        for (listener in listeners.values) listener.dispose()
        listeners.clear()
    }

    fun dispose() = removeAll()
}
