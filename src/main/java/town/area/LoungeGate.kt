/*
 * Places the lounge gate at the x where the house door is entered and at the street's z1. Men
 * entering get a script from the area's men controller, and men leaving get none.
 */
package town.area

import rs.lib.mp.script.Script
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.street.GateLocation
import yo.lib.gl.town.street.Road

class LoungeGate(private val area: LoungeArea, id: String) : GateLocation() {
  init {
    this.id = id
    val door: Door = area.house.getDoor()
    this.road = area.street
    val road: Road = this.road
    this.x = door.enterScreenPoint.x
    this.z = road.z1
  }

  /**
   * Needs LoungeArea.doStart to have assigned menController, or the lateinit read throws.
   */
  override fun createEnterScript(man: Man): Script? {
    return area.menController.createEnterScript(man)
  }

  override fun createExitScript(man: Man, distance: Float): Script? {
    return null
  }
}
