package app.radar.tile

/**
 * Who serves the radar tiles; id names it in analytics events.
 */
enum class RadarSource(val id: String) {
    NWS_RADAR("radar_nws"),
    FORECA("radar_foreca"),
}
