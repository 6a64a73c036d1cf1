package app.interpolation

import app.observable.LandscapeContext
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The landscape's frame driver for its context: while the landscape is attached, each frame of
 * the context's ticker applies the changes pending in the moment model, so the landscape follows
 * time and weather changes from one frame to the next.
 */
class ContextInterpolator(private val landscapeContext: LandscapeContext) : LandscapePart("contextInterpolator") {
    private val tickListener = object : EventListener<Event2> {
        override fun onEvent(value: Event2) {
            landscapeContext.applyPending()
        }
    }

    override fun doAttach() {
        landscapeContext.ticker.onTick.add(tickListener)
    }

    override fun doDetach() {
        landscapeContext.ticker.onTick.remove(tickListener)
    }
}
