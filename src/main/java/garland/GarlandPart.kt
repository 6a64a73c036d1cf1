package garland

import app.observable.LandscapeContextDelta
import app.time.IdleTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.parts.DistancePart

/**
 * A garland of the landscape's art, shown in the garland season (the context's seasonal
 * visibility) and lit in the dark. Its bulbs (the children of its display object) fall into
 * phaseCount phases in turn; with a blink interval (seconds) one phase at a time is lit and the
 * lit phase moves on every interval, without one all bulbs are lit.
 */
class GarlandPart(path: String?) : DistancePart(path) {
    @JvmField
    var blinkInterval = Float.NaN
    private var phaseCount = 1
    private var phase = 0
    private var timer: IdleTimer? = null
    private val onTick = EventListener<Event> {
        phase = (phase + 1) % phaseCount
        doUpdate()
    }
    private val onGarlandsVisibleChange = EventListener<Any> {
        doUpdate()
    }

    fun setPhaseCount(value: Int) {
        phaseCount = value
        phase %= value
    }

    override fun doAttach() {
        context.seasonalVisibility.garlandsVisibleEvent.add(onGarlandsVisibleChange)
        if (!blinkInterval.isNaN()) {
            val timer = IdleTimer((blinkInterval * 1000).toLong())
            timer.onTick.add(onTick)
            this.timer = timer
        }
        updatePlay()
        super.doAttach()
    }

    override fun doDetach() {
        context.seasonalVisibility.garlandsVisibleEvent.remove(onGarlandsVisibleChange)
        timer?.dispose()
        timer = null
    }

    override fun doPlay(value: Boolean) {
        updatePlay()
    }

    private fun updatePlay() {
        timer?.setRunning(isPlay && isLit())
    }

    private fun isLit(): Boolean = context.skyLightModel.isDark()

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        super.doLandscapeContextChange(delta)
        updatePlay()
    }

    override fun doUpdate() {
        val ob = dob ?: return
        ob.isVisible = context.seasonalVisibility.isGarlandsVisible
        if (!ob.isVisible) return
        val lit = isLit()
        val bulbs = ob as? DisplayObjectContainer
        if (bulbs == null || bulbs.children.isEmpty()) {
            setDistanceColorTransform(ob, distance, if (lit) "light" else "ground")
            return
        }
        val blinking = !blinkInterval.isNaN()
        for (i in bulbs.children.indices) {
            val on = lit && (!blinking || i % phaseCount == phase)
            setDistanceColorTransform(bulbs.children[i], distance, if (on) "light" else "ground")
        }
    }
}
