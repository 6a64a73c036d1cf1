/*
 * Applies a loading flag to the panel and clears its updating flag. When loading, it restarts the
 * update timer, then redraws.
 */
package app.weather.icon

import app.core.Action2

class RefreshRunnable internal constructor(
    private val panel: WeatherStatePanel,
    private val enabled: Boolean
) :
    Action2 {
    override fun run() {
        panel.setLoading(enabled)
        panel.setUpdating(false)
        if (enabled) {
            // The delay is 3000 ms if isLoading reads true after the set above, otherwise 1000 ms.
            panel.getUpdateTimer().setDelay(if (panel.isLoading()) 3000L else 1000L)
            panel.getUpdateTimer().reset()
            panel.getUpdateTimer().start()
        }
        panel.update()
    }
}
