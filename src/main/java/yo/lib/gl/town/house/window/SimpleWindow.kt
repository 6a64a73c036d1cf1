package yo.lib.gl.town.house.window

import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.RoomElement

/**
 * A plain window of a room, lit while the room's light is on.
 */
class SimpleWindow(room: Room, name: String) : RoomElement(room, name)
