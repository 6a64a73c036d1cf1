package rs.lib.mp.gl.ui

import rs.lib.mp.event.Event2
import rs.lib.mp.event.Signal

/**
 * The host's view as the stage's key focus source ([UiManager.focusSource]): [attach] hands the
 * key focus to the stage, [detach] gives it back; the press and release events tell the host.
 */
open class UiEventSource(private var myHost: UiManager) : UiFocusSource {
    val pressEvents = Signal<Event2>()
    val releaseEvents = Signal<Event2>()

    /**
     * Base attach and detach always throw; subclasses must override both.
     */
    open fun attach() {
        throw NullPointerException()
    }

    override fun detach() {
        throw NullPointerException()
    }
}
