/*
 * Base landscape actor for vehicles. It holds the state value and its change signal, tap handling,
 * wheel lookup with the travel-to-rotation factor, screen borders and panned sound. Stage add
 * subscribes to landscape context deltas and does the first light update through the doUpdateLight
 * hook. Stage remove unsubscribes, so lighting follows the context only while the vehicle is on
 * stage. The wheel radius must be set before readWheels runs, or no rotated parts are resolved.
 */
package yo.lib.gl.town.vehicle

import app.observable.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.InputEvent
import app.util.StringUtils
import yo.lib.mp.gl.landscape.core.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView

abstract class Vehicle(
    landscapeView: LandscapeView,
    dob: DisplayObject,
    private val symbolScale: Float = 1f,
) : LandscapeActor(landscapeView, dob) {
    /**
     * NaN means no target speed has been chosen yet. tickSpeed ignores a NaN target.
     */
    @JvmField
    var preferredVx = Float.NaN
    var preferredAx = Float.NaN
    protected var pressed = false
    private var dxToAngleFactor = 0f
    private var wheelRadius = Float.NaN
    @JvmField
    protected var wheel1: DisplayObject? = null
    @JvmField
    protected var wheel2: DisplayObject? = null
    private var wheel1RotatedPart: DisplayObject? = null
    private var wheel2RotatedPart: DisplayObject? = null
    /**
     * start sets 0, stop sets 1 and exiting sets 2. Every assignment dispatches onStateChange with
     * the new and old values, even when they are equal.
     */
    open var state = 1
        set(value) {
            val oldState = field
            field = value
            onStateChange.dispatch(VehicleStateChangeEvent(this, value, oldState))
        }

    /**
     * Dispatched when a new state is set.
     */
    @JvmField
    var onStateChange = Signal<VehicleStateChangeEvent>()

    /**
     * Distance beyond the screen edges at which the vehicle exits.
     */
    var soundFadeDistance = 0f
        protected set
    private val volumeSpaceFactor = 1f

    init {
        isInteractive = true
    }

    /**
     * Start sound that is internal to this car.
     *
     * @param name  library sound name
     * @param value volume
     */
    fun startSound(name: String, value: Float = 1f) {
        // Names without a slash are taken from the yolib folder. Balance maps screen x to -1..1: x
        // 0 gives -1, the centre gives 0 and the right edge gives 1. Volume is scaled down by 0.2.
        val soundPath = if (StringUtils.contains(name, "/")) name else "yolib/$name"
        val soundLibrary = checkNotNull(landscapeView.context.soundHandle)
        val balance = screenX / landscapeView.width * 2 - 1
        soundLibrary.startSound(soundPath, value * volumeSpaceFactor * 0.2f, balance)
    }

    override fun doExited() {
        state = 2
    }

    protected open fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light) {
            doUpdateLight()
        }
    }

    /**
     * Marks the event as bubbling so parents still receive it. Type 0 sets pressed and calls
     * doTapDown, and type 1 clears pressed.
     */
    override fun doMotion(e: InputEvent) {
        super.doMotion(e)
        e.bubbles = true
        when (e.getEventType()) {
            0 -> {
                pressed = true
                doTapDown()
            }
            1 -> {
                pressed = false
                isHorizontalDragged()
            }
        }
    }

    /**
     * Subscribes before the first light update. Subclasses can prepare parts in
     * doStageAddedBeforeLight before that update runs.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        landscapeView.context.deltaEvents.add(onLandscapeContextChange)
        doStageAddedBeforeLight()
        updateLight()
    }

    override fun doStageRemoved() {
        landscapeView.context.deltaEvents.remove(onLandscapeContextChange)
        super.doStageRemoved()
    }

    override fun doTap(e: InputEvent) {
        doTapSound()
    }

    protected open fun doStageAddedBeforeLight() {}

    protected open fun doTapSound() {}

    protected open fun doTapDown() {}

    /**
     * Default lighting tints the whole content with the landscape light at depth worldZ divided by
     * the projector factor.
     */
    protected open fun doUpdateLight() {
        val dz = worldZ / landscapeView.projector.factor
        val ct = content.requestColorTransform()
        landscapeView.context.fillColorArray(ct, dz)
        content.applyColorTransform()
    }

    protected fun getDxToAngleFactor(): Float {
        return dxToAngleFactor
    }

    /**
     * The borders lie soundFadeDistance outside the view: width 800 and distance 500 give -500 and
     * 1300.
     */
    val leftBorderX: Float
        get() = -soundFadeDistance

    val rightBorderX: Float
        get() = landscapeView.width + soundFadeDistance

    protected fun getWheel1RotatedPart(): DisplayObject? {
        return wheel1RotatedPart
    }

    protected fun getWheel2RotatedPart(): DisplayObject? {
        return wheel2RotatedPart
    }

    protected fun getWheelRadius(): Float {
        return wheelRadius
    }

    /**
     * A wheel that is a container with children rotates its child named rotatedPart, which may be
     * null. Otherwise the wheel itself rotates.
     */
    protected fun readWheels(container: DisplayObjectContainer) {
        wheel1 = container.getChildByNameOrNull("wheel1")
        wheel2 = container.getChildByNameOrNull("wheel2")
        if (wheelRadius.isNaN()) {
            return
        }
        val wheel1 = wheel1
        wheel1RotatedPart = wheel1
        if (wheel1 is DisplayObjectContainer) {
            if (wheel1.children.size != 0) {
                wheel1RotatedPart =
                    (this.wheel1 as DisplayObjectContainer).getChildByNameOrNull("rotatedPart")
            }
        }
        val wheel2 = wheel2
        wheel2RotatedPart = wheel2
        if (wheel2 is DisplayObjectContainer) {
            if (wheel2.children.size != 0) {
                wheel2RotatedPart =
                    (this.wheel2 as DisplayObjectContainer).getChildByNameOrNull("rotatedPart")
            }
        }
    }

    protected fun setDxToAngleFactor(value: Float) {
        dxToAngleFactor = value
    }

    protected fun setWheel1RotatedPart(v: DisplayObject?) {
        wheel1RotatedPart = v
    }

    protected fun setWheel2RotatedPart(v: DisplayObject?) {
        wheel2RotatedPart = v
    }

    /**
     * The value of the property should be set in vector coordinates (scale = 1).
     */
    protected fun setWheelRadius(value: Float) {
        // NaN clears both values. Otherwise, 5 at vectorScale 2 gives a radius of 10 px and a
        // factor of 0.1, so 5 px of travel turns a wheel by 0.5.
        if (value.isNaN()) {
            wheelRadius = Float.NaN
            dxToAngleFactor = Float.NaN
            return
        }
        wheelRadius = value * (landscapeView.vectorScale * symbolScale)
        dxToAngleFactor = 1 / wheelRadius
    }

    /**
     * Repeated calls while state is already 0 dispatch nothing.
     */
    open fun start() {
        if (state == 0) {
            return
        }
        state = 0
    }

    protected open fun stop() {
        vx = 0f
        state = 1
    }

    protected fun updateLight() {
        doUpdateLight()
    }

    /**
     * Ignores events whose delta is not a LandscapeContextDelta.
     */
    private val onLandscapeContextChange = object : EventListener<DeltaEvent?> {
        override fun onEvent(value: DeltaEvent?) {
            val delta = value?.delta as? LandscapeContextDelta ?: return
            doLandscapeContextChange(delta)
        }
    }
}
