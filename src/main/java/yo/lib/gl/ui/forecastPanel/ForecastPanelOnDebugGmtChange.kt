/*
 * Recomputes the panel's today date from the forecast, then discards its tiles and invalidates
 * everything.
 */
package yo.lib.gl.ui.forecastPanel

internal class ForecastPanelOnDebugGmtChange(private val panel: ForecastPanel) : () -> Unit {
    override operator fun invoke() {
        panel.todayDate = panel.location.weather.forecast.createTodayDate()
        panel.dropTiles()
        panel.invalidateAll()
    }
}
