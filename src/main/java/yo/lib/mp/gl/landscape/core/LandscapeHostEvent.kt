/*
 * Typed event that a landscape dispatches to its host, such as "openAlarmClock".
 */
package yo.lib.mp.gl.landscape.core

import rs.lib.mp.event.Event2

class LandscapeHostEvent constructor(type: String) : Event2(type) {
    companion object
}
