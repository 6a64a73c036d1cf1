/*
 * A callback that applies the radar's weather-cell layout to the seek bar's cells bar and only
 * then calls update on that bar.
 */
package app.radar

import yo.radar.view.TimeLineSeekBar

internal class WeatherCellsUpdater(private val bar: TimeLineSeekBar, private val radar: RadarFragment) : Function0<Unit> {
    override fun invoke() {
        val weatherCellsBar = bar.weatherCellsBar
        radar.myWeatherCellsController.applyLayoutToBar(weatherCellsBar)
        weatherCellsBar.update()
    }
}
