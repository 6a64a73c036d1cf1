package app.ui.weather

/**
 * Backgrounds of a station row's icon.
 */
object StationIconBackgrounds {
    val selectedBackground: Int = R.drawable.station_background_selected
    val defaultBackground: Int = R.drawable.station_background_default
}
