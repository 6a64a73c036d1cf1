package ads

import adapi.AdFactory

/**
 * The ad network the host set up at start.
 */
object AdConfig {
    @JvmField
    var adProvider: AdFactory? = null
}
