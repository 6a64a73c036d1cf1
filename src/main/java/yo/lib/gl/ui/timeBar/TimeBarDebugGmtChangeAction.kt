/*
 * A debug action clears the moment's day cache, then refreshes the cursor and live mark.
 */
package yo.lib.gl.ui.timeBar

import app.core.Action2

class TimeBarDebugGmtChangeAction internal constructor(private val bar: TimeBar) : Action2 {
    override fun run() {
        bar.moment.clearDayCache()
        bar.updateCursor()
        bar.timeLayer.invalidateLiveMark()
    }
}
