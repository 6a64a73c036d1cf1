package ocean

/**
 * Same as PlayChangeHandler. The receiver must be an OceanLifePart, or the cast throws.
 */
internal class PlayChangeHandlerAlt(private val receiver: Any) : (Any) -> Unit {
    override fun invoke(value: Any) {
        (receiver as OceanLifePart).onPeriodicCheck(value)
    }
}
