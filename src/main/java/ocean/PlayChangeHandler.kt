package ocean

/**
 * Forwards play-state changes to OceanLifePart. The receiver must be an OceanLifePart, or the
 * cast throws.
 */
internal class PlayChangeHandler(private val receiver: Any) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        (receiver as OceanLifePart).onPeriodicCheck(value)
    }
}
