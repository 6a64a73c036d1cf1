/*
 * Base input event carrying a position, a type code and a timestamp, with subclasses supplying
 * per-pointer data. The type predicates group the TYPE_ codes, and the handled and
 * propagationStopped flags record whether dispatch should go on.
 */
package rs.lib.mp.pixi

import rs.lib.mp.event.Event2

abstract class InputEvent(
    private val eventType: Int,
    val x: Float,
    val y: Float,
    private val timestamp: Long
) : Event2("RsEvent") {

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var nativeEvent: Any

    var currentTarget: DisplayObject? = null

    var bubbles = false

    private var dragStart: Point2? = null

    private var handled = false

    private var propagationStopped = false

    abstract fun findPointerIndex(i: Int): Int

    abstract fun getPointerCount(): Int

    abstract fun getActionIndex(): Int

    fun getEventType(): Int {
        return eventType
    }

    fun getX2(): Float {
        return x
    }

    fun getY2(): Float {
        return y
    }

    abstract fun getPointerX(i: Int): Float

    abstract fun getPointerY(i: Int): Float

    abstract fun getToolType(i: Int): Int

    fun isConsumed(): Boolean {
        // True when either flag is set, whereas isHandled ignores stopped propagation.
        return handled || propagationStopped
    }

    fun isHandled(): Boolean {
        return handled
    }

    fun isMove(): Boolean {
        return eventType == TYPE_MOVE
    }

    fun isStart(): Boolean {
        // TYPE_DOWN and TYPE_POINTER_DOWN both count as a start.
        return eventType == TYPE_DOWN || eventType == TYPE_POINTER_DOWN
    }

    fun isUp(): Boolean {
        // TYPE_CANCEL ends a gesture just as TYPE_UP and TYPE_POINTER_UP do.
        return eventType == TYPE_UP || eventType == TYPE_CANCEL || eventType == TYPE_POINTER_UP
    }

    fun isPropagationStopped(): Boolean {
        return propagationStopped
    }

    fun setHandled(handled: Boolean) {
        this.handled = handled
    }

    fun setPropagationStopped(propagationStopped: Boolean) {
        this.propagationStopped = propagationStopped
    }

    fun setDragStart(target: Point2) {
        this.dragStart = target
    }

    companion object {
        const val TYPE_DOWN = 0
        const val TYPE_UP = 1
        const val TYPE_MOVE = 2
        const val TYPE_CANCEL = 3
        const val TYPE_POINTER_DOWN = 5
        const val TYPE_POINTER_UP = 6
    }
}
