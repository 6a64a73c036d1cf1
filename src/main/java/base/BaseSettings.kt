package base

/**
 * Settings of the base screens' classes; the host sets them at start.
 */
object BaseSettings {
    /**
     * Debug logging of the base classes.
     */
    @JvmField
    var debug = false
}
