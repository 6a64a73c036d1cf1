/*
 * Redraws the panel without changing any of its state.
 */
package app.weather.icon

import app.core.Action2

class UpdateRunnable internal constructor(private val panel: WeatherStatePanel):
    Action2 {
    override fun run() {
        panel.update()
    }
}
