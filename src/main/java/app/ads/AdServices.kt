package app.ads

import adapi.AdFactory

/**
 * The ad network the app's ad controllers load from.
 */
object AdServices {
    private val factory = AdFactory()

    @JvmStatic
    fun get(): AdFactory = factory
}
