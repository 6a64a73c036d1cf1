package app.stations

/**
 * Weather shown beside a provider or station row: the formatted temperature, the weather icon
 * number; null temperature means the weather is not loaded yet.
 */
class ItemExtras {
    var temperature: String? = null
    var icon: Int = 0

    override fun toString(): String = "temperature=$temperature, icon=$icon"
}
