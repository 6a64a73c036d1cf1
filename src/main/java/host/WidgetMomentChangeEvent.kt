package host

import rs.lib.mp.event.Event
import rs.lib.mp.time.Moment

/**
 * The moment that a location is shown at has changed (WidgetEvents.setMoment).
 */
class WidgetMomentChangeEvent(@JvmField val locationId: String, @JvmField val moment: Moment) : Event("momentChange")
