package yo.lib.gl.ui.forecastPanel

import rs.lib.mp.event.EventListener

/**
 * Listens for swipe index changes but ignores every event.
 */
class ForecastPanelOnSwipeIndexChange internal constructor() : EventListener<Any?> {
    override fun onEvent(value: Any?) {
        // Swipe index changes need no handling here.
    }
}
