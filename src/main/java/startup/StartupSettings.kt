package startup

/**
 * Settings of the app's start; the host sets them when it starts.
 */
object StartupSettings {
    /**
     * Debug mode of the start.
     */
    @JvmField
    var debugMode = false
}
