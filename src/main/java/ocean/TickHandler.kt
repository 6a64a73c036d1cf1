package ocean

import rs.lib.mp.event.Event2

/**
 * Tick listener that forwards to OceanLifePart.spawnDueVessels. The receiver must be an OceanLifePart,
 * or the cast throws.
 */
internal class TickHandler(private val receiver: Any) : (Event2) -> Unit {
    override fun invoke(event: Event2) {
        (receiver as OceanLifePart).spawnDueVessels(event)
    }
}
