package yo.lib.gl.town.street

import rs.lib.mp.script.Script
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManScript

/**
 * A house door as a place of the street map: a walker routed here goes in (the door opens, he
 * is gone, it shuts); one spawned here comes out of it. Its point is the door's entrance point.
 */
class DoorLocation(private val streetLife: StreetLife, @JvmField val door: Door, id: String) : GateLocation() {
    init {
        this.id = id
        x = door.enterScreenPoint.x
        z = streetLife.view.projector.solveScale(door.enterScreenPoint.y)
    }

    override fun createEnterScript(man: Man): Script? {
        return EnterScript(man)
    }

    override fun spawn(man: Man) {
        man.worldX = x
        man.worldZ = z
        door.open()
        door.close()
    }

    private inner class EnterScript(man: Man) : ManScript(man) {
        override fun doStart() {
            door.open()
            door.close()
            finish()
            man.exited()
        }
    }
}
