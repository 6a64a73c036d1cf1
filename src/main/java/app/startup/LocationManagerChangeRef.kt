package app.startup

import rs.lib.mp.event.Event

/**
 * Adapts AppWindow.onLocationManagerChange to a plain event callback.
 */
internal class LocationManagerChangeRef(
    private val appSettings: AppWindow
) : (Event) -> Unit {
    override fun invoke(event: Event) {
        this.appSettings.onLocationManagerChange(event)
    }
}
