/*
 * An event listener that ignores every Event2 it receives.
 */
package app.weather.icon

import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener

class EmptyEventListener internal constructor(): EventListener<Event2> {
    override fun onEvent(event: Event2) {}
}
