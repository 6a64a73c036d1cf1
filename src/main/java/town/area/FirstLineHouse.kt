package town.area

import rs.lib.mp.pixi.Point2
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.SimpleHousePart

/**
 * A house of the town's first line, behind its area's fence: one room with the door ("door" of the
 * house's art) that the area's walkers go in by, entered at (doorX, doorY) in vector units.
 */
open class FirstLineHouse(path: String, distance: Float, private val doorX: Float = 230f, private val doorY: Float = 1080f) :
    SimpleHousePart(path, distance) {

    fun getDoor(): Door = house.getDoor()

    override fun doAddRooms() {
        val room = Room(house, Room.LIVING)
        house.addRoom(room)
        val door = Door(room, "door")
        door.enterScreenPoint = Point2(doorX * vectorScale, doorY * vectorScale)
        room.addChild(door)
    }
}
