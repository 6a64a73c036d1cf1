package yo.lib.gl.town.house

import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A room of a house: its light (living rooms keep their own random hours, shops the room's fixed
 * wakeTime and sleepTime) and the windows and doors that show it.
 */
class Room(val house: House, val type: Int) {
    val light = RoomLight(this)
    @JvmField
    var wakeTime = Float.NaN
    @JvmField
    var sleepTime = Float.NaN
    val children = ArrayList<RoomElement>()
    var isDisposed = false
        private set
    private var container: DisplayObjectContainer? = null

    init {
        light.onSwitch.add { _: Any? -> house.applyLight(this) }
    }

    fun addChild(child: RoomElement) {
        children.add(child)
        container?.let { child.attach(it) }
    }

    fun attach(container: DisplayObjectContainer) {
        this.container = container
        for (child in children) child.attach(container)
    }

    fun detach() {
        for (child in children) child.detach()
        container = null
    }

    fun dispose() {
        isDisposed = true
        for (child in children) child.dispose()
        children.clear()
    }

    fun setPlay(play: Boolean) {
        for (child in children) child.setPlay(play)
    }

    fun updateLight() {
        house.applyLight(this)
    }

    companion object {
        const val LIVING = 1
        const val SHOP = 2
    }
}
