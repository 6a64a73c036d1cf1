/*
 * Base street location for a gate, holding a busy flag and exit, selection and spawn hooks that do
 * nothing by default.
 */
package yo.lib.gl.town.street

import rs.lib.mp.pixi.Point2
import rs.lib.mp.script.Script
import yo.lib.gl.town.man.Man

open class GateLocation : StreetLocation() {
    open var isBusy = false
    protected var tempPoint = Point2()

    open fun createExitScript(man: Man, delegate: Float): Script? {
        return null
    }

    open fun selected(man: Man) {
    }

    open fun spawn(man: Man) {
    }
}
