package app.radar.tile

/**
 * The region a location lies in, which picks the radar layer; value is what the radar screen's
 * arguments carry.
 */
enum class LocationCategory(val value: String) {
    UNITED_STATES("us"),
    EU("eu"),
    JAPAN("jp"),
    AUSTRALIA("au"),
    OTHER("other"),
}
