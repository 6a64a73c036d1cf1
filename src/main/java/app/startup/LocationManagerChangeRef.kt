package app.startup

import rs.lib.mp.event.Event

/**
 * Adapts AppWindow.onLocationManagerChange to a plain event callback.
 */
internal class LocationManagerChangeRef(
    private val window: AppWindow
) : (Event) -> Unit {
    override fun invoke(event: Event) {
        this.window.onLocationManagerChange(event)
    }
}
