package yo.lib.gl.effects.building.lights

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Quad

/**
 * The windows of a building, one solid quad each, grouped in rooms: a caller steps
 * currentRoomCount once per room and then adds that room's windows, which light up together.
 * complete() ends the filling; the quads are hidden until their room is lit.
 */
class BuildingWindowSheet(capacity: Int) : DisplayObjectContainer() {
    /**
     * The number of rooms so far; a window added now belongs to the last one.
     */
    @JvmField
    var currentRoomCount = 0

    private val windows = ArrayList<Quad>(capacity)
    private val windowColors = ArrayList<Int>(capacity)
    private val windowRooms = ArrayList<Int>(capacity)
    var isComplete = false
        private set

    fun addWindow(color: Int, x: Float, y: Float, width: Float, height: Float) {
        check(!isComplete) { "BuildingWindowSheet.addWindow(), the sheet is complete, name=$name" }
        val window = Quad()
        window.x = x
        window.y = y
        window.setSize(width, height)
        window.isVisible = false
        windows.add(window)
        windowColors.add(color)
        windowRooms.add(maxOf(0, currentRoomCount - 1))
        addChild(window)
    }

    fun complete() {
        isComplete = true
    }

    /**
     * Shows the windows of the lit rooms in their colour under the air's colour transform
     * (multipliers and offsets of R, G, B, A), and hides the others.
     */
    fun update(isRoomLit: (Int) -> Boolean, airColorTransform: FloatArray?) {
        for (i in windows.indices) {
            val window = windows[i]
            window.isVisible = isRoomLit(windowRooms[i])
            if (!window.isVisible) continue
            window.setColor(transform(windowColors[i], airColorTransform))
        }
    }

    private fun transform(color: Int, ct: FloatArray?): Int {
        if (ct == null) return color
        fun channel(shift: Int, i: Int): Int {
            val c = ((color shr shift) and 0xff) / 255f
            return ((c * ct[i] + ct[i + 4]).coerceIn(0f, 1f) * 255f).toInt()
        }
        return (channel(16, 0) shl 16) or (channel(8, 1) shl 8) or channel(0, 2)
    }
}
