/*
 * A ValidatedBox that listens to the landscape context's deltaEvents only while its content is
 * visible, and hands each delta to onModelChanged.
 */
package yo.lib.mp.gl.landscape.core

import app.graphics.math.SoundManager
import app.observable.LandscapeContext
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.ValidatedBox

/**
 * A part of the landscape that listens to landscape context changes while its content is visible.
 */
open class LandscapeDisplayObject(protected val landscapeContext: LandscapeContext) : ValidatedBox() {
    private val changeListener: EventListener<DeltaEvent> = object : EventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent) {
            onModelChanged(e)
        }
    }

    val soundManager: SoundManager
        get() = landscapeContext.soundManager

    override fun setContentVisible(value: Boolean) {
        // Returning on an unchanged value keeps the listener from being added or removed twice.
        if (isContentVisible() == value) {
            return
        }

        super.setContentVisible(value)
        if (value) {
            landscapeContext.deltaEvents.addListener(changeListener)
        } else {
            landscapeContext.deltaEvents.removeListener(changeListener)
        }
    }

    /**
     * The base version throws, so a subclass whose content can become visible must override it.
     */
    protected open fun onModelChanged(e: DeltaEvent?) {
        throw NullPointerException()
    }
}
