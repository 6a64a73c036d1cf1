package ocean

import rs.lib.mp.event.Event2

/**
 * Same as TickHandler: forwards to spawnDueVessels. The receiver must be an OceanLifePart, or the cast
 * throws.
 */
internal class TickHandlerAlt(private val receiver: Any) : (Event2) -> Unit {
    override fun invoke(event: Event2) {
        (receiver as OceanLifePart).spawnDueVessels(event)
    }
}
