/*
 * Wraps an Android MotionEvent as an InputEvent. The base class gets the action and the first
 * pointer's x and y, and per-pointer queries are answered from the stored native event.
 */
package input

import android.view.MotionEvent

import rs.lib.mp.pixi.InputEvent

class MotionInputEvent(nativeEvent: MotionEvent, timestamp: Long): InputEvent(nativeEvent.action, nativeEvent.x, nativeEvent.y, timestamp) {

    init {
        this.nativeEvent = nativeEvent
    }

    /**
     * The argument is a pointer id. The result is that pointer's index in the event, or -1 when
     * the event has no such pointer.
     */
    override fun findPointerIndex(index: Int): Int {
        return (this.nativeEvent as MotionEvent).findPointerIndex(index)
    }

    override fun getActionIndex(): Int {
        return (this.nativeEvent as MotionEvent).actionIndex
    }

    override fun getPointerCount(): Int {
        return (this.nativeEvent as MotionEvent).pointerCount
    }

    override fun getToolType(index: Int): Int {
        return (this.nativeEvent as MotionEvent).getPointerId(index)
    }

    override fun getPointerX(index: Int): Float {
        return (this.nativeEvent as MotionEvent).getX(index)
    }

    override fun getPointerY(index: Int): Float {
        return (this.nativeEvent as MotionEvent).getY(index)
    }
}
