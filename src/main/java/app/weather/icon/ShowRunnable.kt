/*
 * Marks the panel as updating and then redraws it.
 */
package app.weather.icon

import app.core.Action2

class ShowRunnable internal constructor(private val panel: WeatherStatePanel):
    Action2 {
    override fun run() {
        panel.setUpdating(true)
        panel.update()
    }
}
