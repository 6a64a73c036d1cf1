/*
 * Decides when to signal a spawn so that the unit count moves toward an expected count. While
 * fewer units exist than expected, a DurationScript driven by the given ticker counts down a
 * delay, and onSpawn is dispatched when the delay finishes without being cancelled. The count
 * setters mark the state invalid and revalidate at once, while setAverageUnitLife only marks it,
 * so a new life takes effect at the next schedule() or count change. Because validate does nothing
 * while a delay runs and nothing changed, the owner calls schedule() after each spawn to start the
 * next delay.
 */
package yo.lib.gl.town.street

import app.time.Ticker
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.script.DurationScript
import rs.lib.mp.script.Script
import util.RandomUtils

class UnitSpawnController(private val ticker: Ticker) {
    private val onDelay: EventListener<Script.ScriptEvent>
    @JvmField
    var onSpawn = Signal<Any?>()
    private var delayScript: DurationScript? = null
    private var expectedUnitCount = 0
    private var unitCount = 0
    private var isInvalid = false
    @JvmField
    var fixedDelay = -1L
    private var averageUnitLife = 1000f

    init {
        this.onDelay = EventListener { event ->
            val script = (event as Script.ScriptEvent).script as DurationScript
            // A cancelled delay does not spawn.
            if (script.isCancelled) return@EventListener
            onSpawn.dispatch(null)
        }
    }

    private fun validate() {
        // A running delay is left alone unless a setter has changed the inputs since it started.
        if (!this.isInvalid && this.delayScript != null && this.delayScript!!.isRunning) return
        this.isInvalid = false

        var script = this.delayScript
        if (script == null) {
            script = DurationScript(1000)
            script.ticker = this.ticker
            script.onFinishSignal.add(this.onDelay)
            this.delayScript = script
        }

        if (script.isRunning) {
            script.cancel()
        }
        // Nothing is scheduled once enough units exist; script.isPlay mirrors that.
        val play = this.unitCount < this.expectedUnitCount
        script.isPlay = play
        if (!play) return

        // Random delay around the average life share of one expected unit
        val spread = 0.5f
        // With averageUnitLife 1000 and 4 expected units, unitDuration is 250 and the delay is
        // drawn between 125 and 375. When 0 units are expected and unitCount is not negative, play
        // is false, so this division is not reached.
        val unitDuration = averageUnitLife / this.expectedUnitCount.toFloat()
        val defaultDelayTime = RandomUtils.randomFloat(unitDuration * (1 - spread), unitDuration * (1 + spread)).toLong()
        script.duration = if (this.fixedDelay != -1L) this.fixedDelay else defaultDelayTime
        script.start()
    }

    fun cancel() {
        val script = this.delayScript
        if (script == null || !script.isRunning) return

        script.cancel()
    }

    /**
     * The script is dropped, so a later schedule() or count change builds a new one.
     */
    fun dispose() {
        val script = this.delayScript
        if (script != null) {
            if (script.isRunning) {
                script.cancel()
            }
            this.delayScript = null
        }
    }

    fun schedule() {
        validate()
    }

    fun setAverageUnitLife(value: Float) {
        if (this.averageUnitLife == value) return

        this.averageUnitLife = value
        this.isInvalid = true
    }

    fun setExpectedUnitCount(value: Int) {
        if (this.expectedUnitCount == value) return

        this.expectedUnitCount = value
        this.isInvalid = true
        validate()
    }

    fun setUnitCount(value: Int) {
        if (this.unitCount == value) return

        this.unitCount = value
        this.isInvalid = true
        validate()
    }
}
