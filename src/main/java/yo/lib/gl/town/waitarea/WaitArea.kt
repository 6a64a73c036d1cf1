/*
 * Tracks the men standing in a rectangular stretch of street, from x1 to x2 and z1 to z2, along
 * with locations reserved for other uses. Both lists are kept in ascending x order so that free
 * space can be found by merging them. Entrance and spawn spots take x from the widest free gap and
 * a random z in range. A man added through add is dropped automatically when he is disposed. A
 * reserved location stays in place until releaseLocation removes it.
 */
package yo.lib.gl.town.waitarea

import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent
import util.RandomUtils
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLife

@JvmField
var showMarks = false // debugging var

class WaitArea(val streetLife: StreetLife, val street: Street, val x1: Float = 0f, val z1: Float = 0f, val x2: Float = 0f, val z2: Float = 0f) {

    @JvmField
    var maxSaturation = 4.5f
    private val men = java.util.ArrayList<Man>()
    private val reservedLocations = java.util.ArrayList<WaitAreaLocation>()

    init {
        // When showMarks is on, a MarkPart is placed at the area's left edge, at the projected
        // depth of z1, and spans x1 to x2 in vector units.
        if (showMarks) {
            val dy = streetLife.view.projector.projectOffset(0f, z1)
            val part = MarkPart("mark" + x1)
            part.vectorX = x1 / streetLife.vectorScale
            part.vectorY = dy / streetLife.vectorScale
            part.vectorWidth = (x2 - x1) / streetLife.vectorScale
            streetLife.add(part)
        }
    }

    /**
     * Inserts after the last man with a smaller x, which keeps an ascending list sorted, with ties
     * placed before existing equal values. For example, xs [2, 5, 9] plus 6 give index 2 and the
     * result [2, 5, 6, 9].
     */
    private fun addXSorted(man: Man) {
        var index = 0
        var i = 0
        for (ma1 in men) {
            i++
            if (ma1.x >= man.x) continue
            index = i
        }
        men.add(index, man)
    }

    /**
     * Removes a disposed man from the list, so the area never holds a disposed actor that was
     * added through add.
     */
    private val onManDisposed = rs.lib.mp.event.EventListener<ActorEvent> { e ->
        val man = checkNotNull(e).actor as Man
        remove(man)
    }

    private fun detachMan(man: Man) {
        man.onDisposed.removeListener(onManDisposed)
    }

    /**
     * Finds the widest gap between men and reserved locations, both sorted by x,
     * and returns a random x inside it, kept away from the gap edges.
     */
    private fun findVacantX(): Float {
        var prevX = x1
        var freeAreaX = x1
        var freeAreaWidth = 0f
        val menIterator = men.iterator()
        val locationIterator = reservedLocations.iterator()
        var man: Man? = null
        var location: WaitAreaLocation? = null
        var i = 1000
        // Merges the two sorted lists one x at a time. At each step it measures the gap from the
        // previous x and remembers the widest gap. On equal x, the reserved location is taken
        // first. The counter throws after 1000 steps.
        while (man != null || location != null || menIterator.hasNext() || locationIterator.hasNext()) {
            i--
            if (i == 0) throw java.lang.IllegalStateException("Check failed.")
            if (man == null && menIterator.hasNext()) {
                man = menIterator.next()
            }
            if (location == null && locationIterator.hasNext()) {
                location = locationIterator.next()
            }
            val nextX: Float
            if (man != null) {
                if (location != null) {
                    if (man.x < location.x) {
                        nextX = man.x
                        man = null
                    } else {
                        nextX = location.x
                        location = null
                    }
                } else {
                    nextX = man.x
                    man = null
                }
            } else {
                nextX = checkNotNull(location).x
                location = null
            }
            val length = nextX - prevX
            if (length > freeAreaWidth) {
                freeAreaX = prevX
                freeAreaWidth = length
            }
            prevX = nextX
        }
        // Also checks the trailing gap up to x2. With x1=0, x2=100, a man at 20 and a reservation
        // at 60, the gaps are 20, 40 and 40. The strict comparison keeps the first 40, giving
        // freeAreaX=20 and a width of 40.
        val endWidth = x2 - prevX
        if (endWidth > freeAreaWidth) {
            freeAreaX = prevX
            freeAreaWidth = endWidth
        }
        val depthScaler = streetLife.view.projector
        val delta = depthScaler.divideByCurrent(z1)
        // Trims a margin of 13.65 × delta from each side of the gap. With delta 1, the example
        // above yields an x between 33.65 and 46.35. A gap narrower than both margins is clamped
        // to width 0 and returns freeAreaX.
        freeAreaX += 13.65f * delta
        freeAreaWidth -= 2f * 13.65f * delta
        freeAreaWidth = Math.max(0f, freeAreaWidth)
        val randomOffset = Math.random() * freeAreaWidth
        return (freeAreaX + randomOffset).toFloat()
    }

    fun add(man: Man) {
        addXSorted(man)
        man.onDisposed.addListener(onManDisposed)
    }

    fun dispose() {
        for (man in men) detachMan(man)
        this.men.clear()
        reservedLocations.clear()
    }

    /**
     * Each man is detached before being disposed, so onManDisposed cannot remove him from men
     * while this loop iterates. Reserved locations are left untouched.
     */
    fun disposeAllMen() {
        for (man in men) {
            detachMan(man)
            man.dispose()
        }
        this.men.clear()
    }

    /**
     * Does not reserve the location itself. Its x is vacant only with respect to the men and
     * reservations present at call time.
     */
    fun randomizeEntranceLocation(): WaitAreaLocation {
        val entrance = WaitAreaLocation(this).also {
            it.x = findVacantX()
            it.z = RandomUtils.randomFloat(this.z1, this.z2)
        }
        return entrance
    }

    fun randomizeSpawnLocation(): WaitAreaLocation {
        val location = WaitAreaLocation(this).also {
            it.x = findVacantX()
            it.z = RandomUtils.randomFloat(this.z1, this.z2)
        }
        return location
    }

    fun releaseLocation(location: WaitAreaLocation) {
        reservedLocations.remove(location)
    }

    /**
     * The listener is detached first. A man who is not in the list is simply ignored by
     * ArrayList.remove.
     */
    fun remove(man: Man) {
        detachMan(man)
        men.remove(man)
    }

    /**
     * Uses the same insertion rule as addXSorted, so reservedLocations stays in ascending x order
     * for findVacantX.
     */
    fun reserveLocation(newLocation: WaitAreaLocation) {
        var index = 0
        var i = 0
        for (oldLocation in reservedLocations) {
            i++
            if (oldLocation.x >= newLocation.x) continue
            index = i
        }
        reservedLocations.add(index, newLocation)
    }
}
