package app.landscape.core

/**
 * Whether the weather state panel leaves out its "Weather expired" warning after a weather load.
 * A flag nothing in the app sets: what makes the expiry ignored is not known.
 */
object ExpiryPolicy {
    @JvmStatic
    var expiryIgnored = false

    @JvmStatic
    fun isExpiryIgnored(): Boolean = expiryIgnored
}
