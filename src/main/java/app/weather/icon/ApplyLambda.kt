/*
 * Sets the panel's connected state to the captured flag, then redraws the panel.
 */
package app.weather.icon

class ApplyLambda internal constructor(
    private val panel: WeatherStatePanel,
    private val enabled: Boolean
):
    Function0<Unit> {
    override fun invoke() {
        panel.setConnected(enabled)
        panel.update()
    }
}
