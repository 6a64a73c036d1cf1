/*
 * Places a sprite-based vehicle on a given or randomly chosen street lane, moves it across the
 * screen and relights its parts from the landscape context. setStreetLocation is the entry point:
 * it picks depth, direction and start x, registers the vehicle with StreetLife and the lane's
 * street, then relights it. doDispose undoes the street registration. Subclasses call tickSpeed to
 * ease vx toward a target speed and tickMotion to move, turn the wheels, keep the ground light
 * under the headlight and detect leaving past a border. Sizes given in vector units are multiplied
 * by the view's vectorScale, and headlight and width sizes also by symbolScale.
 */
package yo.lib.gl.town.vehicle

import app.audio.sound.SoundPoolSound
import app.core.BuildConfig
import app.core.FloatRange
import app.core.Directions
import util.RandomUtils
import kotlin.math.abs
import rs.lib.mp.color.ColorTransforms
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point2
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.street.StreetLane
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.street.StreetLocation

/**
 * The sprite is looked up by symbolName in the actors sprite tree, and checkNotNull throws
 * IllegalStateException when no such symbol exists.
 */
open class StreetVehicle(
    @JvmField val streetLife: StreetLife,
    symbolName: String,
    private val symbolScale: Float = 1f,
) : Vehicle(
    streetLife.view,
    checkNotNull(streetLife.actorsSpriteTree.findDisplayObject(symbolName)),
    symbolScale
) {
    /**
     * Scratch transform for both colour layers, recomputed as tint times light on every light
     * update.
     */
    @JvmField
    protected var tintedLight = ColorTransforms.create()
    /**
     * Landscape light at this vehicle's depth. airLight is the same lookup with the "light" key
     * and is used for lamps, rear lights and the ground light.
     */
    @JvmField
    protected var light = ColorTransforms.create()
    @JvmField
    protected var airLight = ColorTransforms.create()
    /**
     * Rewritten in place by layoutGroundLight for both coordinate conversions, so its value only
     * has meaning inside that method.
     */
    private var tempPoint = Point2()
    @JvmField
    protected var isDark = false
    var speedRange: FloatRange
        private set
    private var groundLightPoint: Point2? = null
    private var groundLightMask: DisplayObject? = null
    private var headLightMc: DisplayObject? = null
    @JvmField
    var lane: StreetLane? = null

    /**
     * Width of the symbol at scaleX 1, measured in init and replaceable through
     * setVectorIdentityWidth. boundsWidth multiplies it by the absolute scaleX, so 100 at scaleX
     * -0.5 gives 50.
     */
    private var identityWidth = Float.NaN

    /**
     * Drawing bounds width that is identity to actual. Value in pixels
     */
    val boundsWidth: Float
        get() = identityWidth * abs(scaleX)

    /**
     * Tint colours for colorLayer and colorLayer2, applied by doUpdateLight through
     * ColorTransforms.setTint. Each keeps -1 until a caller sets it.
     */
    @JvmField
    var color1 = -1
    @JvmField
    var color2 = -1

    /**
     * Set in init to DEFAULT_ACCELERATION times vectorScale, for example 0.0002 at scale 2.
     */
    @JvmField
    protected var preferredAcceleration = Float.NaN

    private var body: DisplayObject? = null
    private var front: DisplayObject? = null
    private var back: DisplayObject? = null
    private var colorLayer1: DisplayObject? = null
    private var colorLayer2: DisplayObject? = null
    /**
     * Started or paused by setPlay and released in doDispose.
     */
    private var engineSoundLoop: SoundPoolSound? = null
    /**
     * One name is picked at random per tap. When this is null, tapSound passes null to honk, which
     * then draws from honkSoundNames instead.
     */
    @JvmField
    var tapSoundNames: Array<String>? = null
    @JvmField
    var honkSoundNames: Array<String>? = null


    /**
     * Instance names get a counter suffix shared by every instance, so the second vehicle whose
     * content is named "Car" becomes "Car-1". At vectorScale 2 the speed range becomes 0.16..0.3.
     * Any named part that is absent stays null and is skipped by doUpdateLight.
     */
    init {
        name = "${content.name}-$ourInstanceCounter"
        ourInstanceCounter++

        identityWidth = DisplayUtil.getWidthOf(content)
        vx = 0f
        setProjector(streetLife.view.projector)
        isZOrderUpdateEnabled = true
        val scale = landscapeView.vectorScale
        val r = DEFAULT_SPEED_RANGE
        speedRange = FloatRange(r.start * scale, r.end * scale)
        preferredAcceleration = DEFAULT_ACCELERATION * scale
        soundFadeDistance = 500f * scale
        body = container.getChildByNameOrNull("body")
        front = container.getChildByNameOrNull("front")
        back = container.getChildByNameOrNull("back")
        colorLayer1 = container.getChildByNameOrNull("colorLayer")
        colorLayer2 = container.getChildByNameOrNull("colorLayer2")
    }

    override fun isPlay(): Boolean {
        return super.isPlay()
    }

    /**
     * Detaches the ground light mask, leaves the lane's street and frees the engine loop before
     * the base dispose. Clearing lane also keeps a later setStreetLocation from calling
     * removeActor.
     */
    override fun doDispose() {
        groundLightMask?.let {
            it.parent?.removeChild(it)
            groundLightMask = null
        }
        lane?.let {
            it.street.remove(this)
            lane = null
        }
        engineSoundLoop?.dispose()
        engineSoundLoop = null
        super.doDispose()
    }

    /**
     * Wheels are read only after the base stage-add work, which has already done the first light
     * update.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        readWheels(container)
    }

    override fun doTapSound() {
        tapSound()
    }

    /**
     * Replaces the base whole-content transform with per-part transforms. dz is worldZ divided by
     * the projector factor. Body parts, wheels and shadow get the landscape light at that depth,
     * and rear lights get airLight. The headlight and ground light are shown only while the sky
     * model reports dark.
     */
    override fun doUpdateLight() {
        val landscapeContext = landscapeView.context
        isDark = landscapeContext.skyLightModel.isDark()
        val dz = worldZ / landscapeView.projector.factor
        landscapeContext.fillColorArray(light, dz)
        landscapeContext.fillColorArray(airLight, dz, "light")
        body?.colorTransform = light
        front?.colorTransform = light
        back?.colorTransform = light
        wheel1?.colorTransform = light
        wheel2?.colorTransform = light
        colorLayer1?.let {
            // The single transform tintedLight is reused for both colour layers; each layer gets the
            // same object after it is rewritten.
            ColorTransforms.setTint(tintedLight, color1)
            ColorTransforms.multiply(tintedLight, light)
            it.colorTransform = tintedLight
        }
        colorLayer2?.let {
            ColorTransforms.setTint(tintedLight, color2)
            ColorTransforms.multiply(tintedLight, light)
            it.colorTransform = tintedLight
        }
        headLightMc?.let {
            it.isVisible = isDark
            it.colorTransform = if (isDark) airLight else light
        }
        container.getChildByNameOrNull("rear_light")?.colorTransform = airLight
        container.getChildByNameOrNull("shadow")?.colorTransform = light
        groundLightMask?.let {
            it.isVisible = isDark
            it.colorTransform = airLight
        }
    }

    protected fun honk(s: String? = null) {
        honk(s, 1f)
    }

    /**
     * Fills preferredVx only when nothing has set it yet, so an explicit speed survives.
     */
    open fun randomise() {
        if (preferredVx.isNaN()) {
            preferredVx = RandomUtils.randomInRange(speedRange)
        }
    }

    /**
     * Requires at least one entry in carStreetIndices. The entry is picked by scaling Math.random,
     * so with 3 entries a draw of 0.7 picks entry 2. A street with exactly two lanes picks either
     * lane with equal chance, and any other lane count uses lane 0.
     */
    fun randomiseLane(): StreetLane {
        val roads = streetLife.roads
        val carIndices = streetLife.carStreetIndices
        val index = carIndices.get((Math.random() * carIndices.size).toInt())
        val road = roads.get(index) as CarStreet
        var laneIndex = 0
        if (road.lanes.size == 2) {
            val b = Math.random() >= 0.5
            laneIndex = if (b) 1 else 0
        }
        val lane = road.lanes.get(laneIndex)
        return lane
    }

    /**
     * With z true the location gets anchor 1, so setStreetLocation starts it at a border.
     * Otherwise x is uniform between leftBorderX and rightBorderX, which lie soundFadeDistance
     * outside the view.
     */
    @JvmOverloads
    fun randomiseLocation(z: Boolean, lane: StreetLane? = null) {
        val loc = StreetLocation()
        loc.lane = lane ?: randomiseLane()
        if (z) {
            loc.anchor = 1
        } else {
            val min = leftBorderX
            val max = rightBorderX
            val x = min + (max - min) * Math.random()
            loc.x = x.toFloat()
        }
        setStreetLocation(loc)
    }

    /**
     * The engine loop follows the play state, and loopCount is reset to 0 on every change.
     */
    override fun setPlay(value: Boolean) {
        super.setPlay(value)
        engineSoundLoop?.let {
            it.setPlaying(value)
            it.loopCount = 0
        }
    }

    /**
     * The value of the property should be set in vector coordinates (bitmap symbol scale - 1)
     */
    protected fun setSpeedRange(start: Float, end: Float) {
        val scale = landscapeView.vectorScale
        speedRange = FloatRange(start * scale, end * scale)
    }

    /**
     * Returns at once when the lane is unchanged, so a vehicle is never re-placed on its current
     * lane. A NaN z is drawn uniformly between lane.z1 and lane.z2: z1 10, z2 30 and t 0.25 give
     * 15.
     */
    fun setStreetLocation(loc: StreetLocation) {
        val lane = loc.lane
        val x = loc.x
        val anchor = loc.anchor
        var z = loc.z
        if (this.lane === lane) {
            return
        }
        if (this.lane != null) {
            streetLife.removeActor(this)
        }
        this.lane = lane
        if (preferredVx.isNaN()) {
            preferredVx = RandomUtils.randomInRange(speedRange)
        }
        val t = Math.random().toFloat()
        if (z.isNaN()) {
            val d = lane.z2 - lane.z1
            z = (lane.z1 + t * d).toFloat()
        }
        worldZ = z

        var direction = lane.direction
        // With both build flags off, a country traffic side of 1 reverses the lane's direction.
        if (!BuildConfig.keepLaneDirection && !BuildConfig.ignoreTrafficSide && streetLife.countryTrafficSide == 1) {
            direction = Directions.reverse(direction)
        }
        setDirection(direction)
        var x2 = x

        // Anchor 1 with direction 2 starts at leftBorderX. Anchor 2, or anchor 1 with any other
        // direction, starts at rightBorderX. Other anchors keep loc.x.
        if (anchor == 1 || anchor == 2) {
            if (anchor == 1 && direction == 2) {
                x2 = leftBorderX
            } else {
                x2 = rightBorderX
            }
        }
        // Subclasses may move the start x through doFindVacantX. Registration with StreetLife and
        // the street, and the relight, happen only after positioning.
        val screenX = doFindVacantX(x2)
        setScreenX(screenX)
        layoutGroundLight()
        streetLife.addActor(this)
        val street = lane.street
        street.add(this)
        doUpdateLight()
    }

    /**
     * Stores the ground light offset from the headlight in pixels: (10, 4) at vectorScale 2 and
     * symbolScale 0.5 stays (10, 4).
     */
    protected fun setVectorGroundLightPoint(x: Float, y: Float) {
        val scale = landscapeView.vectorScale * symbolScale
        if (groundLightPoint == null) {
            groundLightPoint = Point2()
        }
        val groundLightPoint = checkNotNull(groundLightPoint)
        groundLightPoint.x = x * scale
        groundLightPoint.y = y * scale
    }

    /**
     * The value of the property should be set in vector coordinates (scale = 1)
     */
    protected fun setVectorIdentityWidth(value: Float) {
        identityWidth = value * (landscapeView.vectorScale * symbolScale)
    }

    /**
     * Moves vx*dt pixels in the facing direction, so vx 0.2 and dt 16 move 3.2 px. The wheels turn
     * by dx times the angle factor. exited is called once the vehicle passes the border on the
     * side it is heading toward.
     */
    protected fun tickMotion(dt: Float) {
        val dx = vx * dt
        val directionSign = directionSign
        val screenX = this.screenX + dx * directionSign
        setScreenX(screenX)
        val phi = dx * getDxToAngleFactor()
        getWheel1RotatedPart()?.let { it.rotation += phi }
        getWheel2RotatedPart()?.let { it.rotation += phi }
        layoutGroundLight()
        if (directionSign > 0 && screenX > rightBorderX || directionSign < 0 && screenX < leftBorderX) {
            exited()
        }
    }

    /**
     * Steps vx by a*dt toward px and clamps when a step would reach or pass it. With vx 0.1, px
     * 0.15, a 0.0001 and dt 16: dv is 0.0016, newV is 0.1016, and left*dv is above 0, so vx
     * becomes 0.1016. From vx 0.1495, newV would be 0.1511, and left*dv is below 0, so vx is
     * clamped to 0.15. Deceleration works the same way with a negative dv.
     */
    protected fun tickSpeed(dt: Float, px: Float, a: Float) {
        if (px.isNaN()) {
            // no target speed
        } else if (vx == px) {
            // we are already on desired speed. do nothing
        } else {
            val direction = if (vx < px) 1 else -1
            val dv = direction * a * dt
            val newV = vx + dv
            val left = px - newV
            val difCheck = left * dv
            if (difCheck > 0) {
                // we haven't reached px yet. legal sub/add
                vx = newV
            } else {
                // we have exceeded px or are ON it. clamp
                vx = px
            }
        }
    }

    /**
     * A null name picks from honkSoundNames and returns silently when there are none.
     */
    fun honk(soundName: String?, volume: Float) {
        var soundName = soundName
        if (soundName == null) {
            val names = honkSoundNames ?: return
            soundName = RandomUtils.pickRandom(names)
        }
        startSound(soundName, volume)
    }

    protected open fun doFindVacantX(x: Float): Float {
        return x
    }

    /**
     * Does nothing until addHeadlight and setVectorGroundLightPoint have both run and the mask
     * symbol exists. The point at headlight plus offset is mapped to global coordinates and back
     * into the mask parent's space, so the mask follows the headlight wherever it is parented.
     */
    private fun layoutGroundLight() {
        val headLightMc = headLightMc ?: return
        val groundLightPoint = groundLightPoint ?: return
        val groundLightMask = groundLightMask ?: return
        tempPoint.x = headLightMc.x + groundLightPoint.x
        tempPoint.y = headLightMc.y + groundLightPoint.y
        val globalPoint = localToGlobal(tempPoint, tempPoint)
        val localPoint = checkNotNull(groundLightMask.parent).globalToLocal(globalPoint, globalPoint)
        groundLightMask.x = localPoint.x
        groundLightMask.y = localPoint.y
    }

    private fun tapSound() {
        honk(tapSoundNames?.let { RandomUtils.pickRandom(it) })
    }

    /**
     * The HeadLight symbol must exist, or checkNotNull throws. GroundHeadLightMask is optional and
     * is added at half alpha. Without it, no ground light is laid out or shown.
     */
    protected fun addHeadlight(x: Float, y: Float) {
        val scale = landscapeView.vectorScale * symbolScale
        val headLight = checkNotNull(streetLife.actorsSpriteTree.findDisplayObject("HeadLight"))
        headLight.x = x * scale
        headLight.y = y * scale
        headLight.name = "head_light"
        headLightMc = headLight
        addChild(headLight)
        val groundMask = streetLife.actorsSpriteTree.findDisplayObject("GroundHeadLightMask")
        if (groundMask == null) {
            groundLightMask = null
        } else {
            groundMask.name = "ground_light_mask"
            groundMask.alpha = 0.5f
            addChild(groundMask)
            groundLightMask = groundMask
        }
    }

    /**
     * Default speed and acceleration are in vector units and are multiplied by vectorScale in
     * init.
     */
    companion object {
        private var ourInstanceCounter = 0
        protected val DEFAULT_SPEED_RANGE = FloatRange(0.08f, 0.15f)
        protected const val DEFAULT_ACCELERATION = 0.0001f
    }
}
