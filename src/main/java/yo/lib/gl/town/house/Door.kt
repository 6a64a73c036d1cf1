package yo.lib.gl.town.house

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point2

/**
 * A room's door: its leaf swings open and shut (controller), with a sound each way; walkers enter
 * at enterScreenPoint, within enterRadius of it.
 */
class Door(room: Room, name: String) : RoomElement(room, name) {
    val controller = SlidingDoor()
    var openSoundName: String? = null
    var closeSoundName: String? = null
    var enterScreenPoint = Point2()
    var enterRadius = 0

    override fun attach(container: DisplayObjectContainer) {
        super.attach(container)
        dob?.let { controller.setDob(it) }
    }

    override fun dispose() {
        controller.dispose()
        super.dispose()
    }

    override fun setPlay(play: Boolean) {
        controller.setPlay(play)
    }

    fun isOpen(): Boolean = controller.isOpen()

    fun open() {
        if (controller.isOpen()) return
        controller.open()
        room.house.playSound(openSoundName)
    }

    fun close() {
        if (!controller.isOpen()) return
        controller.close()
        room.house.playSound(closeSoundName)
    }
}
