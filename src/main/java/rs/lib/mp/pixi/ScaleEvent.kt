package rs.lib.mp.pixi

import rs.lib.mp.event.Event2

/**
 * A pinch gesture step: the focus point, the scale factor since the last step, and the phase
 * (0 while scaling, 1 on begin, 2 on end).
 */
class ScaleEvent(
    val sourceEvent: InputEvent,
    val focusX: Float,
    val focusY: Float,
    val scale: Float,
    val phase: Int
) : Event2("RsScaleEvent")
