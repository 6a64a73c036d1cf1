package yo.lib.gl.town.street

import app.core.FloatRange
import app.observable.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.script.DurationScript
import rs.lib.mp.script.Script
import util.RandomUtils

/**
 * Spawns a kind of street unit now and then: on start as many as doProvidePopulateCount() says
 * (placed as if they had been there already), then one after each random delay from delayRange,
 * each only while doCanSpawn() allows it.
 */
abstract class AbstractStreetSpawnController(@JvmField protected val streetLife: StreetLife) {
    /**
     * The delay between two spawns, in ms.
     */
    @JvmField
    var delayRange = FloatRange(60000f, 240000f)
    private var delayScript: DurationScript? = null
    private var isStarted = false

    private val onDelayFinish = EventListener<Script.ScriptEvent> { e ->
        if (e.script.isCancelled) return@EventListener
        if (doCanSpawn()) doSpawn(false)
        scheduleNext()
    }

    private val onContextChange = EventListener<DeltaEvent?> { e ->
        val delta = e?.delta as? LandscapeContextDelta ?: return@EventListener
        doLandscapeContextChange(delta)
    }

    fun start() {
        if (isStarted) return
        isStarted = true
        streetLife.context.deltaEvents.add(onContextChange)
        doStart()
        if (doCanSpawn()) {
            for (i in 0 until doProvidePopulateCount()) doSpawn(true)
        }
        scheduleNext()
    }

    fun dispose() {
        if (isStarted) streetLife.context.deltaEvents.remove(onContextChange)
        isStarted = false
        delayScript?.let {
            it.onFinishSignal.remove(onDelayFinish)
            if (it.isRunning) it.cancel()
        }
        delayScript = null
        doDispose()
    }

    private fun scheduleNext() {
        if (!isStarted) return
        val script = delayScript ?: DurationScript(1000).also {
            it.ticker = streetLife.context.ticker
            it.onFinishSignal.add(onDelayFinish)
            delayScript = it
        }
        script.duration = RandomUtils.randomInRange(delayRange).toLong()
        script.start()
    }

    protected open fun doStart() {}

    protected open fun doDispose() {}

    protected open fun doLandscapeContextChange(delta: LandscapeContextDelta) {}

    protected abstract fun doCanSpawn(): Boolean

    protected abstract fun doProvidePopulateCount(): Int

    protected abstract fun doSpawn(populate: Boolean)
}
