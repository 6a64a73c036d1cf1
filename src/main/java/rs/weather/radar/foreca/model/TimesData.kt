package rs.weather.radar.foreca.model

/**
 * The times of a radar layer, oldest first, as UTC text without a zone ("2026-01-01T10:15:00"),
 * and the index of the current one.
 */
class TimesData {
    var available: List<String>? = null

    @get:JvmName("getCurrentIndex")
    var current: Int = 0

    /**
     * The current time's text, or null when the index lies outside the available times.
     */
    fun getCurrent(): String? = available?.getOrNull(current)
}
