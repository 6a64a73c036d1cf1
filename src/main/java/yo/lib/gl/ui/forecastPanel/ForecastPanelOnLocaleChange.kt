/*
 * On locale change, discards the panel's tiles and invalidates all of it.
 */
package yo.lib.gl.ui.forecastPanel

internal class ForecastPanelOnLocaleChange(private val panel: ForecastPanel) : () -> Unit {
    override operator fun invoke() {
        panel.dropTiles()
        panel.invalidateAll()
    }

}
