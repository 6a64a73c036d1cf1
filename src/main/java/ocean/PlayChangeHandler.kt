package ocean

/**
 * Forwards play-state changes to OceanLandscape2. The receiver must be an OceanLandscape2, or the
 * cast throws.
 */
internal class PlayChangeHandler(private val receiver: Any) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        (receiver as OceanLandscape2).onPeriodicCheck(value)
    }
}
