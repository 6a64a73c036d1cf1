/*
 * Abstract emitter that pools Puff particles and drives them from an IdleTimer. Each tick advances
 * a simulated clock by the timer delay, applies any fade, and steps wind speed while gusting. It
 * then ticks puffs, recycles dead ones, and spawns new ones at random intervals while emitting.
 * Puffs read the public tuning fields at spawn and again on update(), which first lets a subclass
 * recompute them in updateParameters(). A WindGenerator turns the set wind speed into a varying
 * value that sets drift; sprites go into the given container, or into this one when none is given.
 */
package smoke

import java.util.ArrayList

import app.core.Logger
import app.core.FloatRange
import app.core.TimeUtils
import core.Timing
import app.util.FadeMath
import math.FloatMath
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.TextureRegion
import app.time.IdleTimer
import util.RandomUtils
import wind.WindGenerator

abstract class Smoke(private val puffSubTextures: Array<TextureRegion>, private  val container:DisplayObjectContainer?) : DisplayObjectContainer() {
    private var emitting = true
    private val activePuffs = ArrayList<Puff>()
    private var puffPool = ArrayList<Puff>()
    var spawnIntervalRange = FloatRange(100f, 400f)
    open var baseRate = 0.2f
    var intensity = 1f
    var riseTimeMs = 500L
    var lifetimeMs = 1000L
    var growthRate = 0.05f
    var scaleRange = FloatRange(0.1f, 0.15f)
    var expansionRate = 0.1f
    var spread = 1f
    var rotating = true
    var dragCoefficient = 0.34f
    protected var ticker = IdleTimer((Timing.scale * (1000 / 15f)).toLong())
    private var temperature = 0f
    /**
     * NaN means no fade is active; populate sets 0, startSmoke sets a positive step and fadeOut a
     * negative one.
     */
    private var fadeStep = Float.NaN
    private var fadeAlpha = 0f
    var windSpeed = 0f
        private set
    private var targetWindSpeed = 0f
    private var gusting = false
    var drift = 0f
        private set
    private val windGenerator = WindGenerator()
    private var nextPuffTime = 0L
    /**
     * A simulated clock: seeded from wall time once, then advanced by the ticker delay on each
     * tick.
     */
    private var currentMs = 0L
    var scratchPoint = Point2()
    private val tickListener = EventListener<Event2> { motionTick() }
    var spawnOffsetX = 0f
    var spawnOffsetY = 0f


    init {
        ticker.onTick.add(tickListener)
        windGenerator.setUpdatePeriod(5f)
        windGenerator.onChange.add(this::onWindSpeedChanged)
        currentMs = TimeUtils.currentTimeMillis()
        update()
    }

    protected open fun updateParameters() {

    }

    private fun updateFade(): Boolean {
        fadeAlpha += fadeStep
        // Fade-in stops at full opacity; reaching zero stops playback and tells motionTick to skip
        // this tick.
        if (fadeAlpha > 1) {
            fadeAlpha = 1f
            fadeStep = 0f
        } else if (fadeAlpha <= 0) {
            setPlay(false)
            return true
        }
        setAlpha(fadeAlpha)
        return false
    }

    private fun applyWindSpeed(value: Float) {
        val absWindSpeed = Math.abs(value)
        val scale = FadeMath.map(absWindSpeed, 0f, 5f, 2f, 0f)
        // Example: value 3 gives resistance 4 and variance 1, so the interval is Interval(1, 4).
        val resistance = Math.abs((5 + value) / 2)
        val variance = resistance / 4
        windGenerator.setSpeed(value)
        windGenerator.setAmplitude(scale)
        windGenerator.setInterval(WindGenerator.Interval(variance, resistance))
        updateDrift()
    }

    private fun computeSpawnPeriod(): Long {
        // Lifetime plus the seconds needed to drop from intensity to baseRate at growthRate per
        // second: intensity 1, baseRate 0.2, growthRate 0.05 and lifetimeMs 1000 give 17000 ms.
        return (lifetimeMs + (intensity - baseRate) / growthRate * 1000).toLong()
    }

    private fun destroyPuffs() {
        for (puff in activePuffs) {
            puff.removeFromParent()
        }
        activePuffs.clear()
        for (puff in puffPool) {
            puff.removeFromParent()
        }
        puffPool.clear()
    }

    private fun motionTick() {
        if (currentMs == -1L) {
            Logger.severe("motionTick(), myCurrentMs is undefined")
        }
        currentMs += ticker.getDelay()
        if (!fadeStep.isNaN() && updateFade()) {
            return
        }
        if (gusting) {
            stepWindSpeed()
        }
        updatePuffs(currentMs)
    }

    private fun onWindSpeedChanged(o: Any?) {
        updateDrift()
    }

    private fun updateDrift() {
        val windValue = windGenerator.getValue()
        // A signed square of the wind value: windValue -2 with dragCoefficient 0.34 gives drift
        // -1.36, which Puff turns into per-tick horizontal speed.
        drift = windValue * Math.abs(windValue) * dragCoefficient
    }

    private fun obtainPuff(): Puff {
        // Pooled puffs keep their sprite in the parent container; new ones get a random texture,
        // pivoted at its centre, and are added there.
        if (puffPool.size != 0) {
            val puff = puffPool.removeAt(puffPool.size - 1)
            puff.setDead(false)
            return puff
        }
        val sprite = Bitmap2(puffSubTextures[RandomUtils.randomInt(0, puffSubTextures.size - 1)])
        sprite.setPivotX(sprite.width / 2)
        sprite.setPivotY(sprite.height / 2)
        val puff = Puff(sprite, this)
        getParentContainer().addChild(sprite)
        return puff
    }

    private fun update() {
        // Subclass parameters are recomputed first, so baseRate and the puffs' refreshed state use
        // the new intensity.
        updateParameters()
        baseRate = FloatMath.round(intensity * 0.05f).toFloat()
        if (currentMs == -1L) {
            Logger.severe("updatePuffs(), currentMs instanceof undefined")
        }
        for (puff in activePuffs) {
            puff.handleSmokeChange(currentMs)
        }
    }

    private fun spawnPuff(myCurrentMs: Long) {
        var currentMs = myCurrentMs
        if (currentMs == -1L) {
            currentMs = TimeUtils.currentTimeMillis()
        }
        val puff = obtainPuff()
        activePuffs.add(puff)
        puff.spawn(currentMs)
    }

    private fun updatePuffs(currentMs: Long) {
        var n = activePuffs.size
        var i = 0
        while (i < n) {
            val puff = activePuffs.get(i)
            puff.tick(currentMs)
            if (puff.isDead()) {
                activePuffs.removeAt(i)
                puffPool.add(puff)
                n--
            }
            i++
        }
        if (emitting) {
            // At most one puff spawns per call; nextPuffTime -1 forces an immediate spawn, and the
            // next follows after a random delay from spawnIntervalRange.
            if (nextPuffTime == -1L || nextPuffTime <= currentMs) {
                nextPuffTime = currentMs + spawnIntervalRange.random().toLong()
                spawnPuff(currentMs)
            }
        }
    }
    private fun stepWindSpeed() {
        // The wind speed is left unchanged on every fifth tick
        val tickCount = ticker!!.getTickCount()
        if (tickCount % 5.toLong() == 0L) {
            return
        }
        // Moves windSpeed one unit per tick toward the target without passing it: from 3 toward
        // 4.5 it goes to 4, then to 4.5.
        if (windSpeed < targetWindSpeed) {
            windSpeed += 1f
            if (windSpeed > targetWindSpeed) {
                windSpeed = targetWindSpeed
            }
            applyWindSpeed(windSpeed)
        } else {
            windSpeed -= 1f
            if (windSpeed < targetWindSpeed) {
                windSpeed = targetWindSpeed
            }
            applyWindSpeed(windSpeed)
        }
        update()
    }

    fun returnPuffsToPool() {

        // Sprites stay in their container, hidden, so obtainPuff can reuse them.
        for (puff in activePuffs) {
            puff.hide()
            puffPool.add(puff)
        }
        activePuffs.clear()
    }

    /**
     * Removes all puff sprites, then releases the ticker, the wind generator and their listeners.
     */
    override fun doBeforeChildrenDispose() {
        destroyPuffs()
        ticker.dispose()
        ticker.onTick.remove(tickListener)
        windGenerator.onChange.remove(this::onWindSpeedChanged)
        windGenerator.dispose()
    }

    val play : Boolean
        get() {
            return ticker.isRunning()
        }

    fun getTemperature(): Float {
        return temperature
    }

    fun isEmitting(): Boolean {
        return emitting
    }

    fun getWindValue(): Float {
        return windGenerator.getValue()
    }

    val tickMs: Float
        get() {
            return ticker!!.getDelay().toFloat()
        }

    val framesPerSecond: Float
        get() {
            return 1000 / tickMs
        }

    fun getTargetWindSpeed(): Float {
        return targetWindSpeed
    }

    fun getParentContainer(): DisplayObjectContainer {
        return container ?: this
    }

    fun setEmitting(value: Boolean) {
        emitting = value
    }

    fun setPlay(value: Boolean) {
        // Ticker and wind generator are switched together; starting with emission on spawns a puff
        // at once rather than waiting for the next tick.
        if (ticker!!.isRunning() == value) {
            return
        }
        ticker!!.setRunning(value)
        windGenerator.setPlay(value)
        if (!value) {
            return
        }
        if (emitting) {
            spawnPuff(currentMs)
        }
    }

    fun setTemperature(value: Float) {
        temperature = value
        update()
    }

    fun populate() {
        // Pre-warms the smoke so it looks already running: snaps wind to its target, forces full
        // opacity with no fade, then simulates one spawn period of ticks ending at currentMs.
        returnPuffsToPool()
        windSpeed = targetWindSpeed
        fadeAlpha = 1f
        fadeStep = 0f
        nextPuffTime = -1
        update()
        val puffEveryMs = computeSpawnPeriod()
        val tickDeltaMs = ticker!!.getDelay()
        val maxTicks = FloatMath.round(puffEveryMs.toFloat() / tickDeltaMs)
        var ms = currentMs - puffEveryMs
        val maxTicks2 = 200
        var n = maxTicks
        // A 17000 ms period with a 40 ms delay is 425 ticks; above 500 ticks, the run is cut to
        // 200.
        if (n > 500) {
            n = maxTicks2
            Logger.severe("Smoke.populate(), too many ticks, n=$n")
        }
        var i = 0
        while (i < n) {
            ms += tickDeltaMs
            updatePuffs(ms)
            i++
        }
        if (activePuffs.size > 50) {
            Logger.severe("Smoke.populate(), too many puffs, n=" + activePuffs.size)
        }
    }

    fun setWindSpeed(value: Float) {
        if (value.isNaN()) {
            Logger.severe("Smoke.setWindSpeed(), windSpeed is Float.NaN")
            return
        }
        if (targetWindSpeed == value) {
            return
        }
        targetWindSpeed = value
        // While gusting, stepWindSpeed moves windSpeed toward the new target instead.
        if (windSpeed != value && !gusting) {
            windSpeed = value
        }
        applyWindSpeed(windSpeed)
        update()
    }

    fun startSmoke() {
        setPlay(true)
        val stepCount = computeSpawnPeriod() / (ticker!!.getDelay() / Timing.scale)
        // The fade-in reaches full opacity after that many ticks.
        fadeStep = 1 / stepCount
    }

    fun fadeOut() {
        if (!play) {
            return
        }
        // From full opacity, the fade-out takes 200 ticks.
        fadeStep = -0.005f
    }
    companion object {
    }
}
