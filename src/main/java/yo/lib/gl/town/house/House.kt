package yo.lib.gl.town.house

import app.time.TimerQueue
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * The rooms of a house part and their lights. Each room's windows and doors are display objects of
 * the part's art, found by name when the house is attached; a window shows the air light while its
 * room's light is on, else the part's ground tint. The rooms' light timers run on the house's own
 * timer queue while the house plays.
 */
class House(private val part: SimpleHousePart) {
    var name: String? = null
    var distance = Float.NaN
    val rooms = ArrayList<Room>()
    val roomFactory = RoomFactory(this)
    val ticker = Ticker()

    /**
     * The landscape light's brightness (0..1) at the last updateLight.
     */
    var luminance = 1f
        private set
    var container: DisplayObjectContainer? = null
        private set
    var snowMc: DisplayObject? = null
        private set
    private var ct: FloatArray? = null
    private var airCt: FloatArray? = null

    var play = false
        set(value) {
            if (field == value) return
            field = value
            ticker.timerQueue.setRunning(value)
            for (room in rooms) room.setPlay(value)
        }

    fun addRoom(room: Room) {
        rooms.add(room)
    }

    fun attach(container: DisplayObjectContainer) {
        this.container = container
        snowMc = container.getChildByNameOrNull("snow")
        for (room in rooms) room.attach(container)
    }

    fun detach() {
        for (room in rooms) room.detach()
        container = null
        snowMc = null
    }

    fun dispose() {
        ticker.timerQueue.stop()
        for (room in rooms) room.dispose()
        rooms.clear()
    }

    /**
     * Hands the local hour (0..24) to every room's light.
     */
    fun setRealHour(hour: Float) {
        for (room in rooms) {
            room.light.time = hour
            room.light.update()
        }
    }

    fun updateLight(ct: FloatArray, airCt: FloatArray, luminance: Float) {
        this.ct = ct
        this.airCt = airCt
        this.luminance = luminance
        for (room in rooms) {
            room.light.update()
            room.updateLight()
        }
    }

    /**
     * Applies the last tints to the room's windows and doors, lit or not.
     */
    internal fun applyLight(room: Room) {
        val ct = ct ?: return
        val airCt = airCt ?: return
        for (child in room.children) child.updateLight(ct, airCt, room.light.on)
    }

    /**
     * The first door of the house's rooms.
     */
    fun getDoor(): Door {
        for (room in rooms) {
            for (child in room.children) {
                if (child is Door) return child
            }
        }
        throw IllegalStateException("House has no door, name=$name")
    }

    fun playSound(soundName: String?) {
        if (soundName == null || !part.isAttached) return
        val sound = part.context.soundHandle ?: return
        sound.startSound("yolib/$soundName", SOUND_VOLUME, 0f)
    }

    /**
     * The timers of the house's rooms.
     */
    class Ticker {
        val timerQueue = TimerQueue()
    }

    companion object {
        private const val SOUND_VOLUME = 0.3f
    }
}
