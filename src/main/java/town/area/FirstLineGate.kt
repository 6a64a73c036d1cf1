/*
 * Places a street gate at the x where the area's house door is entered and at the street's z1. Men
 * entering get a script from the area's men controller, and men leaving get none.
 */
package town.area

import rs.lib.mp.script.Script
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.street.GateLocation

class FirstLineGate(private val area: FirstLineArea, id: String) : GateLocation() {

    init {
        this.id = id
        var door: Door = area.house.getDoor()
        this.road = area.street
        var road = this.road
        this.x = door.enterScreenPoint.x
        this.z = road.z1
    }

    override fun createEnterScript(man: Man): Script? {
        // menController is lateinit, so this needs the area's doStart to have run.
        return area.menController.createEnterScript(man)
    }
    override fun createExitScript(man: Man, distance: Float): Script? {
        return null
    }

}
