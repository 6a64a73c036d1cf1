/*
 * A ghost actor that fades in, bobs up and down, and fades out when its life timer runs out, then
 * reports finishing through onFinish. start() records the base height and arms the timer. tick()
 * moves alpha toward targetAlpha, counts down the life timer, and applies altitude gained from
 * flaps plus a sine bob. A tap flaps the wings, which lifts the ghost and extends its life, and
 * plays a random sound panned by screen position. Light changes in the landscape context recolor
 * body and face and recompute the target alpha.
 */
package yo.lib.gl.effects.halloween

import app.observable.LandscapeContextDelta
import rs.lib.mp.color.ColorTransforms
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.InputEvent
import app.holder.DeferredQueue
import yo.lib.mp.gl.landscape.core.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.sin
import util.RandomUtils

class Ghost(landscapeView: LandscapeView, parent: DisplayObject?, name: String?) : LandscapeActor(landscapeView, parent) {
    /**
     * True from start() until the life timer expires. While false, updateFade sets the target
     * alpha to 0.
     */
    private var active = false

    /**
     * If set, the face uses the landscape light color transform, otherwise the "light" one.
     */
    @JvmField
    var applyLightToFace = false
    private var baseY = 0f

    /**
     * Current "fly" height.
     */
    private var flyAltitude = 0f
    /**
     * Holds FLOAT or FINISH. Once FINISH, tick does nothing more.
     */
    private var state = 0

    /**
     * Names of sounds which can be played when the ghost is tapped. A name is chosen randomly when a sound is played.
     */
    var tapSoundNames = arrayOf("man_laugh-01", "woman_laugh-01", "dog-08", "horse_neigh-01", "sheep1")
    /**
     * Fraction of a bob cycle in [0,1). It advances by yPhaseSpeed per tick regardless of dt, so
     * one cycle takes 100 ticks.
     */
    private var yPhase = 0f

    /**
     * Fired when finished, with the event type "ghost".
     */
    @JvmField
    var onFinish = DeferredQueue<ActorEvent>()
    private val bodyOb: DisplayObject
    private val faceOb: DisplayObject
    @JvmField
    var lifeDelayMs = 0f
    @JvmField
    var applyLightToBody = false
    /**
     * -1 marks an expired or unarmed timer.
     */
    private var lifeTimerMs = 0f
    private var bodyAlpha = 0f
    private var targetAlpha = 0f
    private val alphaSpeed: Float
    private val yPhaseSpeed: Float

    /**
     * Z at which the tap sound has its base volume; the volume scales with (identityVolumeZ / worldZ)^2.
     */
    @JvmField
    var identityVolumeZ = Float.NaN
    private val colorTransform: FloatArray
    private val airColorTransform: FloatArray
    private val tapListener: TapListener
    private val onLandscapeContextChange: EventListener<DeltaEvent>
    private val handleTap: TapListener.Callback

    init {
        bodyAlpha = 1f
        targetAlpha = bodyAlpha
        alphaSpeed = 0.0002f
        yPhaseSpeed = 0.01f
        identityVolumeZ = Float.NaN
        colorTransform = ColorTransforms.create()
        airColorTransform = ColorTransforms.create()
        tapListener = TapListener()
        onLandscapeContextChange = object : EventListener<DeltaEvent> {
            override fun onEvent(event: DeltaEvent) {
                val delta = event.delta as LandscapeContextDelta
                if (delta.all || delta.light) {
                    updateLight()
                }
            }
        }
        handleTap = object : TapListener.Callback {
            override fun handle(e: InputEvent) {
                wingsFlap()
                makeTapSound()
            }
        }
        this.name = name
        setInteractive(true)

        // The container must have children named "body" and "face", or the !! throws.
        bodyOb = container.getChildByNameOrNull("body")!!
        faceOb = container.getChildByNameOrNull("face")!!
        lifeDelayMs = 5000f
        applyLightToBody = true
        lifeTimerMs = -1f
        bodyOb.setAlpha(0.6f)
        landscapeView.context.deltaEvents.add(onLandscapeContextChange)
        updateLight()
        // Starts invisible, and tick fades it in toward targetAlpha.
        setAlpha(0f)
        tapListener.add(this, handleTap)
    }

    /**
     * Restoring baseY drops any bob offset or altitude before reporting.
     */
    private fun finish() {
        setWorldY(baseY)
        state = Ghost.FINISH
        onFinish.dispatch(ActorEvent("ghost", this))
    }

    private fun makeTapSound() {
        val soundPool = landscapeView.context.soundHandle ?: return
        val soundName = RandomUtils.pickRandom(tapSoundNames)
        // Maps screen x from 0..width to -1..1. With width 800 and x 200, the result is -0.5.
        val xFactor = getScreenX() / landscapeView.width * 2 - 1
        if (identityVolumeZ == -1f) throw Error("identityVolumeZ is not defined")
        // Volume falls with the square of depth: identityVolumeZ 100 and world Z 200 give k=0.25,
        // so volume is 0.1.
        val k = identityVolumeZ * identityVolumeZ / (getWorldZ() * getWorldZ())
        val volume = 0.4f * k
        soundPool.startSound("yolib/$soundName", volume, xFactor)
    }

    private fun updateFade() {
        // A dark sky gives full opacity and otherwise 0.7. An inactive ghost always targets 0.
        targetAlpha = if (landscapeView.context.skyLightModel.isDark()) 1f else 0.7f
        if (!active) {
            targetAlpha = 0f
        }
    }

    private fun updateLight() {
        // Uses the explicit distance if set, otherwise world Z divided by the projector factor.
        val distance = if (!distance.isNaN()) distance else getWorldZ() / landscapeView.projector.factor
        val context = landscapeView.context
        context.fillColorArray(colorTransform, distance)
        context.fillColorArray(airColorTransform, distance, "light")
        bodyOb.setColorTransform(if (applyLightToBody) colorTransform else airColorTransform)
        bodyOb.setAlpha(bodyAlpha)
        faceOb.setColorTransform(if (applyLightToFace) colorTransform else airColorTransform)
        faceOb.setAlpha(1f)
        updateFade()
    }

    override fun doDispose() {
        landscapeView.context.deltaEvents.remove(onLandscapeContextChange)
        tapListener.dispose()
        super.doDispose()
    }

    fun setBodyAlpha(value: Float) {
        bodyAlpha = value
        bodyOb.setAlpha(value)
    }

    fun start() {
        active = true
        state = Ghost.FLOAT
        lifeTimerMs = lifeDelayMs
        baseY = getWorldY()
        flyAltitude = 0f
        vy = 0f
        updateLight()
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        if (state == Ghost.FINISH) return
        if (getAlpha() != targetAlpha) {
            // At dt 16 the step is 0.0032, so fading from 0 to 1 takes about 5000 ms. The check
            // below clamps any overshoot to the target, and reaching 0 while inactive finishes the
            // ghost.
            var da = alphaSpeed * dt
            if (targetAlpha < getAlpha()) {
                da = -da
            }
            setAlpha(getAlpha() + da)
            if (da > 0 == getAlpha() > targetAlpha) {
                setAlpha(targetAlpha)
                if (targetAlpha == 0f) {
                    if (!active) {
                        finish()
                    }
                }
            }
        }
        if (state != Ghost.FINISH) {
            lifeTimerMs = lifeTimerMs - dt
            if (lifeTimerMs < 0) {
                lifeTimerMs = -1f
                active = false
                // If it is already invisible it finishes at once. Otherwise updateFade sets the
                // target to 0, and the fade code above finishes it later.
                if (getAlpha() == 0f) {
                    finish()
                    return
                }
                updateFade()
            }
            val vectorScale = landscapeView.vectorScale
            // A flap makes vy negative, so altitude grows. Each tick adds gravity, 0.00032 at dt
            // 16 with zScale and vectorScale 1, until altitude returns to 0 and vy is reset.
            if (vy != 0f) {
                vy += getZScale() * 0.00002f * vectorScale * dt
                flyAltitude = max(0f, flyAltitude - vy * dt)
                if (flyAltitude == 0f) {
                    vy = 0f
                }
            }
            yPhase = (yPhase + yPhaseSpeed) % 1
            // Smaller y is higher: altitude and a bob of amplitude 10*zScale*vectorScale are
            // subtracted from baseY.
            val y = (baseY - (flyAltitude + sin(yPhase * PI * 2) * 10 * getZScale() * vectorScale)).toFloat()
            setWorldY(y)
        }
    }

    fun wingsFlap() {
        // Also adds 5000 ms to the remaining life.
        vy = (getZScale() * -0.15 * landscapeView.vectorScale).toFloat()
        lifeTimerMs += 5000f
    }

    companion object {
        private const val IDLE = 0
        private const val FLOAT = 1
        private const val FINISH = 2
    }
}
