package bitmap

/**
 * Console logging of the bitmap loads; the host switches it on at start.
 */
object ConsoleLogger {
    @JvmField
    var enabled = false
}
