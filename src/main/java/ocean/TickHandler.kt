package ocean

import rs.lib.mp.event.Event

/**
 * Tick listener that forwards to OceanLandscape2.tick30. The receiver must be an OceanLandscape2,
 * or the cast throws.
 */
internal class TickHandler(private val receiver: Any) : (Event?) -> Unit {
    override fun invoke(event: Event?) {
        (receiver as OceanLandscape2).tick30(event)
    }
}
