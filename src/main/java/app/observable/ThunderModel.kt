/*
 * Runs a lightning-and-thunder effect for the landscape while the sky reports a thunderstorm and
 * lightning is enabled and not frozen. onSkyChanged, setFrozen and setLightningEnabled all funnel
 * into updateState, which either starts a burst of bolts or stops everything. Each timer tick
 * fires startThunder, which launches one to three LightningBolt objects and then calls
 * scheduleIgnition to arm the IdleTimer for the next burst. Bolt callbacks recompute intensity,
 * the brightest active bolt, and re-dispatch as public signals. Intensity drives active and
 * brightness, and any change invalidates the landscape.
 */
package app.observable

import app.core.BuildConfig
import app.core.FloatRange
import app.core.Logger
import lightning.BoltEvent
import lightning.LightningBolt
import math.FloatMath
import util.RandomUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import app.graphics.math.SoundFactory
import app.graphics.math.SoundLibrary
import app.graphics.math.SoundManager
import app.time.IdleTimer
import app.util.FadeMath

class ThunderModel(landscapeContext: LandscapeContext) {
    private val landscapeContext: LandscapeContext
    private val timer: IdleTimer
    private var thunderSound: SoundLibrary? = null
    /**
     * Bolts currently in flight; stopThunder replaces the list with a new one, so a reference held
     * from before keeps the old list.
     */
    var bolts: ArrayList<LightningBolt> = ArrayList<LightningBolt>()
        private set
    /**
     * Each range is sampled by RandomUtils.inRange; the delay and duration values are also scaled
     * by BuildConfig.timeFactor before use.
     */
    private val boltDelayRange = FloatRange(5000.0f, 15000.0f)
    private val boltCountRange = FloatRange(1.0f, 3.0f)
    private val flashDelayRange = FloatRange(200.0f, 700.0f)
    private val boltDurationRange = FloatRange(100.0f, 300.0f)
    private val boltBrightnessRange = FloatRange(0.4f, 1.0f)
    var onBoltStart: Signal<BoltEvent> = Signal<BoltEvent>()
    var onBoltFlashStart: Signal<BoltEvent> = Signal<BoltEvent>()
    var onBoltFlashEnd: Signal<BoltEvent> = Signal<BoltEvent>()
    var onBoltFinish: Signal<BoltEvent> = Signal<BoltEvent>()
    private var intensity = 0.0f
    private var enabled = true
    private var frozen = false
    private var disposed = false
    private val tickListener: rs.lib.mp.event.EventListener<Event>

    init {
        this.landscapeContext = landscapeContext
        // The delay given here is overwritten by scheduleIgnition before every start, so it never
        // sets the gap between bursts.
        timer = IdleTimer(1000L, 0)
        tickListener = object : rs.lib.mp.event.EventListener<Event> {
            override fun onEvent(value: Event) {
                Logger.info("onTick()")
                startThunder()
            }
        }
        timer.onTick.addListener(tickListener)
    }

    /**
     * Only active bolts count, so an empty list or one with only inactive bolts yields 0, which
     * makes active false.
     */
    private fun maxBoltIntensity(): Float {
        var result = 0f
        val len: Int = bolts.size
        for (i in 0 until len) {
            val bolt: LightningBolt = bolts[i]
            if (bolt.isActive() && bolt.brightness > result) {
                result = bolt.brightness
            }
        }
        return result
    }

    private fun scheduleIgnition() {
        // For example, a sample of 8000.7 with timeFactor 1 floors to a delay of 8000.
        val delay: Long = Math.floor((RandomUtils.inRange(boltDelayRange) * BuildConfig.timeFactor).toDouble()).toLong()
        Logger.info("Ignite thunder, delay = " + delay)
        timer.setDelay(delay)
        timer.start()
    }

    private fun startThunder() {
        Logger.info("startThunder()")
        // Returns before scheduleIgnition, so no next burst is armed from here.
        if (BuildConfig.isDebugSurface) {
            return
        }
        if (thunderSound != null) {
            thunderSound!!.enabled = true
        }
        val nBolts: Int = FloatMath.round(RandomUtils.inRange(boltCountRange))
        Logger.info("nBolts=" + nBolts)
        // One base pan is shared by the whole burst; each bolt then jitters around it by up to 0.4
        // and is clamped, e.g. 0.9 + 0.3 = 1.2 clamps to 1.
        val stereoPan: Float = RandomUtils.nextFloat(-1f, 1f)
        for (i in 0 until nBolts) {
            var delay: Long = Math.floor((RandomUtils.inRange(flashDelayRange) * BuildConfig.timeFactor).toDouble()).toLong()
            val brightness = RandomUtils.inRange(boltBrightnessRange)
            var duration: Long = Math.floor((RandomUtils.inRange(boltDurationRange) * BuildConfig.timeFactor).toDouble()).toLong()
            // The bucket feeds both values below: bucket 1 gives thunder delay 50 and volume 1,
            // bucket 5 gives 200 and 0.1.
            val distanceBucket: Float = RandomUtils.nextFloat(1f, 5f)
            val thunderDelay: Long = FadeMath.map(distanceBucket, 1f, 5f, 50f, 200f).toLong()
            val thunderVolume: Float = FadeMath.map(distanceBucket, 1f, 5f, 1f, 0.1f)
            val bolt = LightningBolt(brightness, delay, duration, thunderDelay)
            val pan: Float = Math.min(1f, Math.max(-1f, RandomUtils.nextFloat(-0.4f, 0.4f) + stereoPan))
            bolt.pan = pan
            // A local copy lets the null check smart-cast. Only the first bolt (i == 0) gets the
            // sound, so a burst plays one thunder clip.
            val thunderSound = thunderSound
            if (thunderSound != null && i == 0) {
                bolt.thunderSound = thunderSound
                bolt.setSoundName("yolib/thunder-" + RandomUtils.nextInt(1, 5))
                bolt.setSoundVolume(thunderVolume)
                bolt.setStereoPan(stereoPan)
            }
            // These listener properties are declared below the init block, so Kotlin initializes
            // them after it; they must not be reached from init.
            bolt.setFlashStartListener(flashStartListener)
            bolt.setFlashEndListener(flashEndListener)
            bolt.setFinishListener(finishListener)
            bolts.add(bolt)
            // Listeners hear boltStart before bolt.start() runs.
            val e = BoltEvent("boltStart", bolt)
            onBoltStart.dispatch(e)
            bolt.start()
        }
        scheduleIgnition()
    }

    private fun stopThunder() {
        Logger.info("stopThunder()")
        // Iterates a copy so that bolts may change during stop() without disturbing the loop.
        val list: ArrayList<LightningBolt> = ArrayList<LightningBolt>(bolts)
        for (i in list.indices) {
            list[i].stop()
        }
        // Clearing the list before updateIntensity drops intensity to 0, which invalidates the
        // landscape if it was lit.
        bolts = ArrayList<LightningBolt>()
        timer.stop()
        if (thunderSound != null) {
            thunderSound!!.enabled = false
            thunderSound!!.dispose()
        }
        // The pool is released here, and updateState creates a fresh one on the next start.
        thunderSound = null
        updateIntensity()
    }

    private fun updateIntensity() {
        val intensity: Float = maxBoltIntensity()
        // Skips invalidateAll when nothing changed, so flash callbacks that leave the maximum
        // alone cause no redraw.
        if (this.intensity == intensity) {
            return
        }
        this.intensity = intensity
        landscapeContext.invalidateAll()
    }

    private fun updateState() {
        val have = landscapeContext.momentModel.weather.sky.thunderstorm.have()
        val requested = enabled && !frozen && have
        // The timer's running state serves as the on/off flag. A startThunder that exits early
        // leaves it stopped, so the next call tries again.
        if (requested == timer.isRunning()) {
            return
        }
        if (requested) {
            val soundManager: SoundManager = landscapeContext.soundManager
            // An existing pool is reused rather than recreated.
            if (thunderSound == null) {
                thunderSound = SoundFactory.createPool(soundManager)
            }
            startThunder()
        } else {
            stopThunder()
        }
    }

    fun onSkyChanged(e: rs.lib.mp.event.Event?) {
        if (disposed) {
            return
        }
        updateState()
    }

    fun dispose() {
        // Set first so that onSkyChanged ignores later sky events. Removing tickListener stops
        // timer ticks from calling startThunder.
        disposed = true
        stopThunder()
        timer.onTick.removeListener(tickListener)
        if (thunderSound != null) {
            thunderSound!!.dispose()
        }
        thunderSound = null
    }

    /**
     * A frozen landscape has no thunder; it comes back when the landscape thaws.
     */
    fun setFrozen(value: Boolean) {
        if (frozen == value) {
            return
        }
        frozen = value
        updateState()
    }

    fun setLightningEnabled(value: Boolean) {
        if (enabled == value) {
            return
        }
        enabled = value
        updateState()
    }

    val active: Boolean
        get() {
            return intensity > 0f
        }

    val brightness: Float
        get() {
            // Half the intensity, plus 0.2 once above 0.8: 0.8 gives 0.4, 0.9 gives 0.65, 1.0
            // gives 0.7.
            var value: Float = intensity * 0.5f
            if (intensity > 0.8f) {
                value += 0.2f
                if (value > 1f) value = 1f
            }
            return value
        }

    private val flashStartListener: LightningBolt.BoltListener =
        object : LightningBolt.BoltListener {
            override fun onBolt(bolt: LightningBolt) {
                updateIntensity()
                val e = BoltEvent("boltFlashStart", bolt)
                onBoltFlashStart.dispatch(e)
            }
        }

    private val flashEndListener: LightningBolt.BoltListener =
        object : LightningBolt.BoltListener {
            override fun onBolt(bolt: LightningBolt) {
                updateIntensity()
                val e = BoltEvent("boltFlashEnd", bolt)
                onBoltFlashEnd.dispatch(e)
            }
        }

    private val finishListener: LightningBolt.BoltListener =
        object : LightningBolt.BoltListener {
            override fun onBolt(bolt: LightningBolt) {
                // A bolt whose finish arrives after stopThunder replaced the list is not found; it
                // is logged, and no boltFinish is dispatched.
                val i: Int = bolts.indexOf(bolt)
                if (i == -1) {
                    Logger.severe("ThunderModel.onThunderboltFinish(), bolt not found, bolt.uin=" + bolt.getId())
                    return
                }
                bolts.removeAt(i)
                updateIntensity()
                val e = BoltEvent("boltFinish", bolt)
                onBoltFinish.dispatch(e)
            }
        }
}
