package rs.lib.mp.gl.ui

import rs.lib.mp.event.Event2
import rs.lib.mp.event.Signal

open class UiEventSource(private var myHost: UiManager) {
    val pressEvents = Signal<Event2>()
    val releaseEvents = Signal<Event2>()

    /**
     * Base attach and detach always throw; subclasses must override both.
     */
    open fun attach() {
        throw NullPointerException()
    }

    open fun detach() {
        throw NullPointerException()
    }
}
