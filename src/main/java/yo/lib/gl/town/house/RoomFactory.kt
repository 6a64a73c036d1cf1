package yo.lib.gl.town.house

import yo.lib.gl.town.house.window.SimpleWindow

/**
 * Makes a house's classic rooms, each with its first window: living rooms, lit most of their
 * waking hours, and attics, visited now and then.
 */
class RoomFactory(private val house: House) {

    fun livingClassic(windowName: String): Room {
        val room = createRoom(windowName)
        room.light.setVisitedStyle(LIVING_VISITED_CHANCE, VISITED_MAX_PERIOD_MS)
        return room
    }

    fun atticClassic(windowName: String): Room {
        val room = createRoom(windowName)
        room.light.setVisitedStyle(ATTIC_VISITED_CHANCE, VISITED_MAX_PERIOD_MS)
        return room
    }

    /**
     * Another window of the room.
     */
    fun windowClassic(room: Room, windowName: String): SimpleWindow {
        val window = SimpleWindow(room, windowName)
        room.addChild(window)
        return window
    }

    private fun createRoom(windowName: String): Room {
        val room = Room(house, Room.LIVING)
        house.addRoom(room)
        windowClassic(room, windowName)
        return room
    }

    companion object {
        private const val LIVING_VISITED_CHANCE = 0.9f
        private const val ATTIC_VISITED_CHANCE = 0.3f
        private const val VISITED_MAX_PERIOD_MS = 20 * 60 * 1000L
    }
}
