package rs.lib.mp.pixi

import rs.lib.mp.event.Event2

/**
 * A scroll event
 */
class ScrollEvent(
    /**
     * The source event
     */
    private val sourceEvent: InputEvent,
    /**
     * The corresponding motion event
     */
    private val motionEvent: InputEvent,
    /**
     * The X delta of the scroll event.
     */
    private val deltaX: Float,
    /**
     * The Y delta of the scroll event.
     */
    private val deltaY: Float
) : Event2("RsScrollEvent") {

    /**
     * Deltas are stored as given, with no scaling.
     */
    fun getDeltaX(): Float {
        return deltaX
    }

    fun getDeltaY(): Float {
        return deltaY
    }

    fun getMotionEvent(): InputEvent {
        return motionEvent
    }

    fun getSourceEvent(): InputEvent {
        return sourceEvent
    }

}
