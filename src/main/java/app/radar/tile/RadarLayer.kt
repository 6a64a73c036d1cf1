package app.radar.tile

/**
 * The radar service's image layers: the id that tiles are asked for and the name the service's
 * capabilities list them under.
 */
enum class RadarLayer(val id: Int, val layerName: String) {
    NWS_RADAR(0, "nws-radar"),
    FORECA_NA_RADAR(2, "na-radar"),
    FORECA_EU_RADAR(3, "eu-radar"),
    FORECA_AUSTRALIA_RADAR(4, "au-radar"),
    FORECA_JAPAN_RADAR(5, "jp-radar"),
    FORECA_PRECIP_FORECAST(6, "precip-forecast"),
    FORECA_PRECIP_FORECAST_15MIN(7, "precip-forecast-15min");

    val layerId: Int get() = id

    fun getImageKey(): String = layerName
}
