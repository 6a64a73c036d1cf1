/*
 * Draws and animates a steam locomotive. The constructor places an engine armature, an engineer
 * figure and a headlight inside the locomotive container. When the train reaches the stage, smoke
 * and steam particle emitters are added, and they are disposed when it leaves. Each tick drives
 * the armature speed and wheel rotation from the train's velocity. It also lowers steamLevel while
 * boost steam is off, and updateSteam turns that level into particle settings. Most overrides read
 * steam directly, so they rely on addSteam having run in doStageAddedBeforeLight first.
 */
package yo.lib.gl.town.train

import dragonBones.Armature
import app.observable.LandscapeContextDelta
import app.core.Directions
import app.core.FloatRange
import rs.lib.mp.color.ColorTransforms
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import smoke.CalmSmoke
import yo.lib.gl.town.man.Man
import yo.lib.mp.gl.landscape.core.LandscapeView

class SteamerLocomotive(train: Train, landscapeView: LandscapeView, private val locoContainer: DisplayObjectContainer, private var engineArmature: Armature, engineer: Man, private val headlight: DisplayObject) : Locomotive(train, landscapeView, locoContainer) {
    /**
     * Created in addSmoke and addSteam when the stage is attached, so they do not exist between
     * construction and that call.
     */
    private lateinit var smoke: CalmSmoke
    private lateinit var steam: CalmSmoke
    private val hornSoundPath = "train/train_horn_01"
    private val hornVolume = 1f
    private val engineSoundPath = "train/steam_engine_loop.ogg"
    private val maxEngineVolume = 0.18f
    /**
     * Each named child must exist in locoContainer; if one is missing, the non-null cast throws
     * during construction.
     */
    private val body: DisplayObjectContainer = locoContainer.getChildByNameOrNull("locomotive_body") as DisplayObjectContainer
    private val colorDob: DisplayObjectContainer = locoContainer.getChildByNameOrNull("lokomotiv_color") as DisplayObjectContainer
    private val tender: DisplayObjectContainer = locoContainer.getChildByNameOrNull("tender_black") as DisplayObjectContainer
    private val tenderColor: DisplayObjectContainer = locoContainer.getChildByNameOrNull("tender_color") as DisplayObjectContainer
    private val top: DisplayObjectContainer = locoContainer.getChildByNameOrNull("top") as DisplayObjectContainer
    private val wheel3: DisplayObjectContainer = locoContainer.getChildByNameOrNull("wheel3") as DisplayObjectContainer
    /**
     * A single transform, refilled in doUpdateLight and assigned to every body part, so all parts
     * share the same lighting.
     */
    private val lightCt = ColorTransforms.create()
    /**
     * Ranges from 1 down to just below 0. It decays in tick and is reset to 1 by the boost
     * listener and when emission stops.
     */
    private var steamLevel = 1f
    private var wheel3RotatedPart: DisplayObjectContainer
    private val onBoostSteamChange: EventListener<Boolean>

    init {
        this.engineArmature.animation.gotoAndPlay("default")
        this.engineArmature.animation.timeScale = 1f
        val vs = landscapeView.vectorScale
        val display = engineArmature.display
        // Offsets are in unscaled units multiplied by vectorScale, like every position in this
        // class.
        display.x = -25.8f * vs
        display.y = -157.35f * vs
        // Inserting at size - 1 puts the armature just below the current topmost child, which
        // stays in front.
        locoContainer.addChildAt(display, locoContainer.children.size - 1)
        setWheelRadius(18.725f * vs)
        setAttachX(471f * vs)
        readWheels(locoContainer)
        wheel3RotatedPart = wheel3.getChildByNameOrNull("rotatedPart") as DisplayObjectContainer
        engineer.toDisposeOnExit = true
        // Index 0 places the engineer behind every other locomotive part.
        locoContainer.addChildAt(engineer, 0)
        engineer.x = 272 * vs
        engineer.y = -65 * vs
        headlight.x = 30 * vs
        headlight.y = -74 * vs
        headlight.name = "head_light"
        headlight.hitRect = Rectangle(0f, 0f, 0f, 0f)
        locoContainer.addChild(headlight)
        // When boost turns on, this starts emission at full level and plays the steam sound. When
        // it turns off, it only resets the level to 1, so the running emitter then fades out in
        // tick.
        onBoostSteamChange = EventListener { e ->
            if (e == null) return@EventListener
            val on = e
            if (on) {
                steam.setEmitting(on)
                setSteamLevel(1f)
                train.startSound("train/train_steam")
            } else {
                setSteamLevel(1f)
            }
        }
    }

    private fun addSmoke() {
        // The train must already have a parent, otherwise this throws.
        val parent = train.parent ?: throw IllegalStateException("Required value was null.")
        // Reuses a container of this name under the train's parent, or creates one. Smoke from
        // several locomotives can therefore share a single layer, which doUpdateLight tints.
        var smokeContainer: DisplayObjectContainer? = parent.getChildByNameOrNull("smokePuffContainer") as DisplayObjectContainer?
        if (smokeContainer == null) {
            smokeContainer = DisplayObjectContainer()
            smokeContainer.name = "smokePuffContainer"
        }
        parent.addChild(smokeContainer)
        val b = landscapeView.yostage.coreTexturesRepo.landscapeShareTask.spriteTree ?: throw IllegalStateException("Required value was null.")
        smoke = CalmSmoke(b.getTextures("Puff2"), smokeContainer)
        this.smoke.x = 47 * getLandscapeVectorScale()
        this.smoke.y = -120 * getLandscapeVectorScale()
        this.smoke.scaleX = getLandscapeVectorScale() * 1f
        this.smoke.scaleY = getLandscapeVectorScale() * 1f
        locoContainer.addChildAt(this.smoke, 0)
        this.smoke.setTemperature(getTemperature())
        this.smoke.setWindSpeed(getSafeWindSpeed())
        // Smoke is pre-filled at once. Steam is only pre-filled when boost is already active.
        this.smoke.populate()
        this.smoke.setPlay(isPlay())
    }

    private fun addSteam() {
        val parent = train.parent ?: throw IllegalStateException("Required value was null.")
        var puffContainer: DisplayObjectContainer? = parent.getChildByNameOrNull("steamPuffContainer") as DisplayObjectContainer?
        if (puffContainer == null) {
            puffContainer = DisplayObjectContainer()
            puffContainer.name = "steamPuffContainer"
        }
        parent.addChild(puffContainer)
        val b = landscapeView.yostage.coreTexturesRepo.landscapeShareTask.spriteTree ?: throw IllegalStateException("Required value was null.")
        steam = CalmSmoke(b.getTextures("Puff2"), puffContainer)
        this.steam.x = 61 * getLandscapeVectorScale()
        this.steam.y = -23 * getLandscapeVectorScale()
        this.steam.scaleX = getLandscapeVectorScale() * 1f
        this.steam.scaleY = getLandscapeVectorScale() * 1f
        // Steam spawns 200 units toward the side opposite the direction sign: a sign of 1 gives
        // -200, and a sign of -1 gives 200.
        this.steam.spawnOffsetX = -200f * Directions.toSign(train.direction)
        this.steam.spawnOffsetY = 0f
        // Must follow the assignment of steam, because updateSteam reads the field.
        updateSteam()
        locoContainer.addChildAt(this.steam, 0)
        this.steam.setTemperature(getTemperature())
        this.steam.setWindSpeed(getSafeWindSpeed())
        this.steam.setEmitting(false)
        this.steam.setPlay(isPlay())
        // If the train is already releasing boost steam when the stage is attached, the emitter
        // starts full and emitting instead of waiting for the listener.
        if (train.releasingBoostSteam) {
            this.steam.populate()
            this.steam.setEmitting(true)
            this.steam.intensity = 1f
        }
    }

    private fun getSafeWindSpeed(): Float {
        val v = landscapeView.context.getWindSpeed()
        // NaN wind speed is treated as calm, so the emitters never receive NaN.
        return if (v.isNaN()) 0f else v
    }

    private fun getTemperature(): Float {
        return landscapeView.context.getWeather().temperature.value
    }

    private fun setSteamLevel(level: Float) {
        // Skips recomputing particle settings when the level has not changed.
        if (steamLevel == level) return
        steamLevel = level
        updateSteam()
    }

    // Steam particle settings follow the current steam level
    private fun updateSteam() {
        val steam = this.steam
        steam.intensity = steamLevel * 1f
        steam.riseTimeMs = 500
        steam.lifetimeMs = 800
        steam.spawnIntervalRange = FloatRange(10f, 48f)
        // Both scale and variance come out equal, so the range is 0 to 2·scale. At level 1, scale
        // is 0.75 and the range is 0 to 1.5. At level 0, it is 0 to 0.5.
        var scale = steamLevel * 0.5f + 0.25f
        var variance = scale / 100 * 100
        steam.scaleRange = FloatRange(scale - variance, scale + variance)
        // Expansion rises linearly from 0.2 at level 0 to 0.4 at level 1.
        steam.expansionRate = steamLevel * 0.2f + 0.2f
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // A context change can arrive before addSmoke runs, hence the initialization check.
        if (this::smoke.isInitialized) {
            smoke.setTemperature(getTemperature())
            smoke.setWindSpeed(getSafeWindSpeed())
        }
        val steam = this.steam
        steam.setTemperature(getTemperature())
        steam.setWindSpeed(getSafeWindSpeed())
        super.doLandscapeContextChange(delta)
    }

    override fun doPlayChange(play: Boolean) {
        if (this::smoke.isInitialized) {
            smoke.setPlay(play)
        }
        steam.setPlay(play)
    }

    override fun doStageAddedBeforeLight() {
        super.doStageAddedBeforeLight()
        addSmoke()
        addSteam()
        train.onBoostSteamChange.add(onBoostSteamChange)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        train.onBoostSteamChange.remove(onBoostSteamChange)
        if (this::smoke.isInitialized) {
            if (!smoke.isDisposed()) {
                smoke.dispose()
            }
        }
        val steam = this.steam
        if (!steam.isDisposed()) {
            steam.dispose()
        }
    }

    override fun doUpdateLight() {
        if (stage == null) return
        // Depth divided by the projector factor gives the distance used for atmospheric coloring.
        val dist = worldZ / landscapeView.projector.factor
        landscapeView.context.fillColorArray(lightCt, dist)
        if (this::smoke.isInitialized) {
            // The shared smoke layer gets a fixed tint first, which is then combined with the
            // light transform.
            val p = smoke.getParentContainer()
            val ct = p.requestColorTransform()
            ColorTransforms.setTint(ct, 7236968)
            ColorTransforms.concat(ct, lightCt, ct)
            p.applyColorTransform()
        }
        // Steam takes the plain light transform with no extra tint.
        steam.getParentContainer().colorTransform = lightCt
        body.colorTransform = lightCt
        colorDob.colorTransform = lightCt
        tender.colorTransform = lightCt
        tenderColor.colorTransform = lightCt
        top.colorTransform = lightCt
        engineArmature.display.colorTransform = lightCt
        wheel1?.colorTransform = lightCt
        wheel2?.colorTransform = lightCt
        wheel3.colorTransform = lightCt
        // The headlight shows only when the sky is dark. Its color comes from the separate light
        // channel at the same distance.
        headlight.isVisible = landscapeView.context.skyLightModel.isDark()
        if (headlight.isVisible) {
            val ct = headlight.requestColorTransform()
            landscapeView.context.fillColorArray(ct, dist, "light")
            headlight.applyColorTransform()
        }
    }

    override fun getEngineSoundPath(): String {
        return engineSoundPath
    }

    override fun getHornSoundPath(): String {
        return hornSoundPath
    }

    override fun getHornVolume(): Float {
        return hornVolume
    }

    override fun getMaxEngineVolume(): Float {
        return maxEngineVolume
    }

    override fun tick(dt: Long) {
        // At vx 0.05 the engine animation plays at normal speed. At 0.1 it plays twice as fast,
        // and a negative vx makes the scale negative.
        engineArmature.animation.timeScale = train.vx / 0.05f
        if (isPlay()) {
            engineArmature.advanceTime(dt.toFloat())
        }
        // Converts the distance travelled this tick into a wheel angle. Wheels turn even when play
        // is off, because only the armature advance is gated.
        val dr = -(train.vx * dt) * getDxToAngleFactor()
        getWheel1RotatedPart()?.let {
            it.rotation = it.rotation + dr
        }
        getWheel2RotatedPart()?.let {
            it.rotation = it.rotation + dr
        }
        wheel3RotatedPart.rotation = wheel3RotatedPart.rotation + dr
        val steam = this.steam
        // Steam fades out over time unless boost steam is being released
        if (steam.isEmitting() && !train.releasingBoostSteam) {
            if (!this.steamLevel.isNaN()) {
                // Decays 0.001 per millisecond, so a full level of 1 drops below 0 after about
                // 1000 ms.
                setSteamLevel(this.steamLevel - dt * 0.001f)
                steam.intensity = this.steamLevel * 1f
                if (this.steamLevel < 0) {
                    // Resetting to 1 before stopping means the next emission starts at full level.
                    setSteamLevel(1f)
                    steam.setEmitting(false)
                }
            }
        }
        // The base tick runs last, after this frame's animation and steam state are updated.
        super.tick(dt)
    }
}
