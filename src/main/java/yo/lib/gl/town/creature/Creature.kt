/*
 * A landscape actor shown in the street life's view and drawn by an ArmatureBody. It keeps its
 * horizontal and depth velocities and the body's animation time scale in step with speed, scale
 * and direction. When added, it subscribes to landscape context delta events and relights the body
 * for its depth; on removal it unsubscribes. Disposal detaches the creature, cancels any running
 * script and disposes the body. The body must be assigned before speed or scale changes, because
 * those setters read the lateinit _body.
 */
package yo.lib.gl.town.creature

import app.observable.LandscapeContextDelta
import app.core.Logger
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point2
import app.prompt.Log2
import util.RandomUtils
import yo.lib.gl.town.street.StreetLife
import yo.lib.mp.gl.landscape.core.LandscapeActor
import yo.lib.mp.model.weather.MomentWeather
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

open class Creature(context: CreatureContext) : LandscapeActor(checkNotNull(checkNotNull(context.streetLife).view), DisplayObjectContainer()) {

    companion object {
        @JvmField var ourNameCounter = 0
    }

    protected lateinit var _body: ArmatureBody
    var streetLife: StreetLife = context.streetLife
        protected set
    var canDragHorizontally: Boolean = false
    var canDragUp = true
    var identityScale = 1f
        set(value) {
            if (field == value) return
            field = value
            scale = value
        }

    var speed = 1f
        set(value) {
            if (field == value) return
            // Only the time scale is refreshed here; vx and vz keep the old speed until
            // updateXSpeed or updateZSpeed runs.
            field = value
            updateTimeScale()
        }

    var preferredSpeed = Float.NaN
    @JvmField var targetSpeed = Float.NaN
    @JvmField var acceleration = Float.NaN

    @JvmField var animationXSpeed = 1f
    @JvmField var animationZSpeed = 1f

    @JvmField var tapSoundNames: Array<String>? = null


    /**
     * Called when the body's armature changes
     */
    private val onArmatureChange = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            doArmatureChange()
        }
    }
    open fun doParachutePivotPoint() = Point2(0f, 0f)

    /**
     * Pivot point of the parachute rotation
     */
    val parachutePivotPoint by lazy {
        // The result is cached on first read, so later changes to what a subclass override reads
        // are not picked up.
        doParachutePivotPoint()
    }

    @JvmField var vectorScale = 0f

    var isParachuteOpen = false
        set(value) {
            if (field == value) return
            // doParachuteSwitch runs only on an actual change, so setting the same value twice
            // calls it once.
            field = value
            doParachuteSwitch(value)
        }

    override fun setDirection(value: Int) {
        super.setDirection(value)
        // X and Z velocities carry the direction sign, so they must follow every direction change.
        updateXSpeed()
        updateZSpeed()
    }

    override fun setScale(value: Float) {
        super.setScale(value)
        updateXSpeed()
        updateZSpeed()
        updateTimeScale()
    }


    @JvmField var toHoldOnPress = false

    @JvmField var profileProjection = false

    var body: ArmatureBody
        get() {
            return _body
        }
        set(value) {
            // Assigning subscribes onArmatureChange, so doArmatureChange runs whenever this body's
            // armature changes.
            _body = value
            _body.onArmatureChange.add(onArmatureChange)
        }

    @JvmField var tapVolumeFactor = 0.1f

    protected var tempPoint = Point2()

    @JvmField protected var testWeather: MomentWeather? = null

    init {
        isInteractive = true
        projector = landscapeView.projector
        testWeather = context.weather
        setZOrderUpdateEnabled(true)
        toDisposeOnExit = false
    }

    private fun updateTimeScale() {
        // abs(scale) keeps a mirrored (negative) scale from reversing playback, e.g. speed 2,
        // animationXSpeed 1, scale -0.5, Log2.timeScale 1 gives 2 * 1 / 0.5 / 1 = 4.
        val timeScale = speed * animationXSpeed / abs(scale) / Log2.timeScale
        _body.setTimeScale(timeScale)
    }

    override fun doAdded() {
        super.doAdded()
        landscapeView.context.deltaEvents.add(handleLandscapeContextChange)
        autoSizeAndHitArea()
        // A width below 1 after auto sizing is only logged; the creature stays added and is still
        // lit.
        if (width < 1) {
            Logger.severe("width < 1")
        }
        updateLight()
    }

    protected open fun doArmatureChange() {

    }

    protected open fun doParachuteSwitch(isOpen: Boolean) {
    }

    override fun doDispose() {
        // Detaching comes first; the running script is cancelled and cleared before the body it
        // animates is disposed.
        parent?.removeChild(this)
        script?.let {
            if (it.isRunning) it.cancel()
            script = null
        }
        _body.dispose()
        _body.onArmatureChange.remove(onArmatureChange)
        super.doDispose()
    }

    override fun doRemoved() {
        landscapeView.context.deltaEvents.remove(handleLandscapeContextChange)
        super.doRemoved()
    }

    protected fun makeTapSound() {
        val soundLibrary = landscapeView.context.soundHandle ?: return
        val soundNames = tapSoundNames ?: return
        // Base volume is four times tapVolumeFactor (0.4 by default), scaled by the squared ratio
        // of identityVolumeZ to depth; e.g. identityVolumeZ 100 and worldZ 200 give 0.4 * 10000 /
        // 40000 = 0.1.
        var volume: Float = tapVolumeFactor * 4
        if (!streetLife.identityVolumeZ.isNaN()) {
            volume *= (streetLife.identityVolumeZ * streetLife.identityVolumeZ) / (worldZ * worldZ)
        }
        val soundName = RandomUtils.pickRandom(soundNames)
        // Panning maps the left edge (screenX 0) to -1 and the right edge (screenX = view width)
        // to +1; both volume and panning are clamped before playing.
        val panning = screenX / landscapeView.width * 2 - 1
        val scaledVolume = min(1f, max(0f, volume))
        soundLibrary.startSound("yolib/" + soundName, scaledVolume, min(1f, max(-1f, panning)))
    }

    private val handleLandscapeContextChange = object : EventListener<DeltaEvent?> {
        override fun onEvent(e: DeltaEvent?) {
            // The cast throws if a null event is delivered.
            onLandscapeContextChange(e as DeltaEvent)
        }
    }

    open protected fun onLandscapeContextChange(e: DeltaEvent) {
        // A disposed creature may still get a late event; it is ignored so the disposed body is
        // not touched.
        if (isDisposed) {
            return
        }
        val delta = e.delta as LandscapeContextDelta
        if (delta.all || delta.light) {
            updateLight()
        }
    }

    protected fun updateLight() {
        // Depth is worldZ relative to the projector factor; the context fills the body's color
        // transform for that depth before it is applied.
        val depthScale = worldZ / landscapeView.projector.factor
        val transform = _body.display.requestColorTransform()
        landscapeView.context.fillColorArray(transform, depthScale)
        _body.display.applyColorTransform()
    }

    fun updateXSpeed() {
        // For example, speed 1.5, zScale 0.5 and a negative direction give vx = -0.75.
        vx = speed * zScale * directionSign
    }

    fun updateZSpeed() {
        // vz ignores zScale and uses the ratio of animation speeds, e.g. speed 1, animationXSpeed
        // 2, animationZSpeed 4 gives ±0.5.
        vz = speed * (animationXSpeed / animationZSpeed) * directionSign
    }

}
