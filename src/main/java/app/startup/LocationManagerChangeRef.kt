package app.startup

import rs.lib.mp.event.Event

/**
 * Adapts AppSettings.onLocationManagerChange to a plain event callback.
 */
internal class LocationManagerChangeRef(
    private val appSettings: AppSettings
) : (Event) -> Unit {
    override fun invoke(event: Event) {
        this.appSettings.onLocationManagerChange(event)
    }
}
