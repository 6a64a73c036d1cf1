package rs.lib.mp.pixi

/**
 * The motion events that display objects receive (onMotion, doMotion) are InputEvents.
 */
typealias RsMotionEvent = InputEvent
