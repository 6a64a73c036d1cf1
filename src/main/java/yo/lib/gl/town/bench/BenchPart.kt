package yo.lib.gl.town.bench

import app.core.FloatRange
import util.RandomUtils
import yo.lib.mp.gl.landscape.parts.ImagePart

/**
 * A bench of the landscape's art with seatCount seats side by side within its screen x range, at
 * depth z; seatScreenY is the seat's height on screen. A seat is taken by one sitter at a time.
 */
open class BenchPart(path: String?, distance: Float, val seatCount: Int) : ImagePart(path, distance) {
    @JvmField
    var z = Float.NaN
    @JvmField
    var seatScreenY = 0f
    private var screenXRange: FloatRange? = null
    private val sitters = arrayOfNulls<Any>(seatCount)

    fun setScreenXRange(range: FloatRange) {
        screenXRange = range
    }

    /**
     * The screen x of a seat's middle, the seats spread evenly over the range.
     */
    fun getSeatScreenX(index: Int): Float {
        val range = checkNotNull(screenXRange)
        return range.start + (range.end - range.start) * (index + 0.5f) / seatCount
    }

    /**
     * Takes a free seat for the sitter and gives its index, or -1 when every seat is taken.
     */
    fun takeSeat(sitter: Any): Int {
        val free = sitters.indices.filter { sitters[it] == null }
        if (free.isEmpty()) return -1
        val index = RandomUtils.pickRandom(free)
        sitters[index] = sitter
        return index
    }

    fun releaseSeat(sitter: Any) {
        for (i in sitters.indices) {
            if (sitters[i] === sitter) sitters[i] = null
        }
    }
}
