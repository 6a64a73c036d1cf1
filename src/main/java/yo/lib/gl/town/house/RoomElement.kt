package yo.lib.gl.town.house

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A window or door of a room: the display object of that name in the house's art, showing the air
 * light while the room's light is on.
 */
open class RoomElement(val room: Room, val name: String) {
    var dob: DisplayObject? = null
        private set

    open fun attach(container: DisplayObjectContainer) {
        dob = container.getChildByNameOrNull(name)
    }

    open fun detach() {
        dob = null
    }

    open fun dispose() {
        dob = null
    }

    open fun setPlay(play: Boolean) {
    }

    open fun updateLight(ct: FloatArray, airCt: FloatArray, isOn: Boolean) {
        dob?.colorTransform = if (isOn) airCt else ct
    }
}
