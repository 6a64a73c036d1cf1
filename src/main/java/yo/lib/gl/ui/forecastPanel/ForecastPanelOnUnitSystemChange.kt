/*
 * On unit system change, discards the panel's tiles and invalidates everything.
 */
package yo.lib.gl.ui.forecastPanel

internal class ForecastPanelOnUnitSystemChange(private val panel: ForecastPanel) : () -> Unit {
    override operator fun invoke() {
        panel.dropTiles()
        panel.invalidateAll()
    }
}
