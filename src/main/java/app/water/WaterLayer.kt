/*
 * Draws a water surface, liquid or frozen, as one shader quad over the landscape and keeps the
 * shader's uniforms in step with sky, weather and time. doInit must run first. It picks the state,
 * fills the params arrays and makes dummy textures, a shared 256-pixel framebuffer, geo waves and
 * optionally two RippleSimulations, then calls applyMacros and updateUniforms. updateUniforms
 * reruns on sky and play changes and on refresh, recomputing colours, sun or moon, wind, fog and
 * rain. doRender advances the time-driven offsets, steps the ripples and geo waves, and sends
 * everything to the shader with textures on fixed units. Feature setters rebuild shader macros on
 * the GL thread once initialized, and RippleSimulation reads rot, params and pixelScale back from
 * this object.
 */
package app.water

import android.opengl.GLES20
import app.buffer.ByteArrayBuffer
import app.buffer.Color
import app.buffer.ControlPoint
import app.buffer.FrameBuffer
import app.buffer.GlWrapper
import app.buffer.QuadDrawer
import app.buffer.ShaderProgram
import app.buffer.Vec4
import app.core.Logger
import app.core.TimeUtils
import app.observable.FogModel
import app.observable.LandscapeContext
import model.SkyModel
import app.util.Interpolation
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.GlDisplayObject
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.BaseTexture
import rs.lib.mp.pixi.TextureLoaders
import app.texture.BitmapTexture
import rs.lib.mp.pixi.TextureLoadTask
import yo.lib.mp.gl.core.AppdataTextureTask
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.landscape.WaterConfig
import yo.lib.mp.model.landscape.WaterInfo
import yo.lib.mp.model.weather.part.Precipitation
import yo.lib.mp.model.weather.part.Wind
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

class WaterLayer(val landscapeView: LandscapeView) : GlDisplayObject() {
    private var width = 0f
    private var height = 0f
    private var startTime: Long = 0
    private var lastTime = 0f
    private var elapsedTime = 0f
    var timeOverride: Long = 0
    private var initialized = false
    private val drawer = QuadDrawer()
    /**
     * Ocean sound controller; its playing state follows isLiquidActive.
     */
    private var waterPhysics: WaterPhysics? = null
    private var deepWater = false
    private var foamLocal = true
    private var foamShadow = true
    private var foamGlobal = true
    private var beach = true
    private var iceEnabled = true
    private var subsurface = true
    /**
     * Whether the rain and touch ripple simulations exist; doRender, drop and applyMacros all read
     * it.
     */
    private var interactive = false
    private var snow = true
    /**
     * Scratch point shared by doMotion for the touch position and by updateUniforms for the sun or
     * moon position.
     */
    private val pointerPosition = Point()
    private var waveFrequency: ControlPoint = ControlPoint()
    /**
     * One load task per TextureType, indexed by its index; NUM gives the array size.
     */
    private val textures: Array<TextureLoadTask?> = arrayOfNulls<TextureLoadTask>(TextureType.NUM.index)
    /**
     * Two slots indexed by ordinal - 1: LIQUID is 0, ICE is 1, and UNKNOWN has none.
     */
    private val shaders = arrayOfNulls<ShaderProgram>(WaterState.values().size - 1)
    var waterState: WaterState = WaterState.UNKNOWN
        private set
    /**
     * x and y are the renderer's size in pixels, z the view's width over height and w its inverse.
     * The resize listener keeps x and y ordered to match the orientation.
     */
    var pixelScale: Vec4 = Vec4(0f, 0f, 1.0f, 1.0f)
    private var color: Vec4 = Vec4(1f)
    /**
     * Rotation for the camera angle, sent as a 2x2 matrix uniform and used by RippleSimulation to
     * turn its rays.
     */
    lateinit var rot: Vec4
    /**
     * Drift of the small wave pattern in xy and of the large one in zw; doRender wraps both.
     */
    private var offset: Vec4 = Vec4()
    private var fogParams: Vec4 = Vec4(1f, 1f, 1f, 0.0f)
    private lateinit var fogParams2: FloatArray
    private var sunParams = floatArrayOf(0f, 0f, 0f, 0f)
    private var flowDirection: ControlPoint = ControlPoint(1f, 0f)
    private var sunColor: Vec4 = Vec4(1f)
    private var daytimeColor: Vec4 = Vec4(1f)
    private var ambientColor: Vec4 = Vec4(1f)
    /**
     * Texture scroll, kept in [0,1) per axis and sent as time for liquid water.
     */
    private var flowOffset: ControlPoint = ControlPoint()
    private var overcastFactor = 1f
    private var uvRatio: ControlPoint = ControlPoint()
    private var fbo: FrameBuffer? = null
    private var currentConfig: WaterConfig? = null
    /**
     * Holds camY, angleX, wind strength and biasY; RippleSimulation reads params[0] as its ray
     * depth.
     */
    lateinit var params: FloatArray
    lateinit var params2: FloatArray
    lateinit var params3: FloatArray
    lateinit var params4: FloatArray
    lateinit var params5: FloatArray
    lateinit var reflection: LandscapeReflection
    private val rainRipples = RippleSimulation()
    val touchRipples = RippleSimulation()
    /**
     * Id of the active touch point in touchRipples, or -1 before any has been added.
     */
    private var touchId = -1
    private var rippleDummy: MpTexture? = null
    private var transparentDummy: MpTexture? = null
    private val geoWaves = GeoWavesRenderer()
    /**
     * Both stay null, so units 1 and 7 are never bound and applyMacros adds NO_MASK.
     */
    private val maskTexture: MpTexture? = null
    private val foamMask: MpTexture? = null
    /**
     * Cached result of computeAlpha, used for the sun's strength and to scale fresnel and opacity.
     */
    private var computedAlpha = 0f
    private val stageResizeListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            val stage = stage ?: throw IllegalStateException("Required value was null.")
            // keep the pixel scale axes in line with the screen orientation
            if (stage.isPortraitOrientation && pixelScale.x > pixelScale.y
                    || !stage.isPortraitOrientation && pixelScale.x < pixelScale.y) {
                pixelScale = pixelScale.swapXY()
            }
        }
    }

    init {
        name = "waterLayer"
        setSize(200f, 200f)
        setInteractive(true)
    }

    private val isLiquidActive: Boolean
        /**
         * The ocean sounds play only while the landscape plays and the water is liquid.
         */
        private get() = landscapeView.landscape.isPlay() && waterState === WaterState.LIQUID

    private fun onLandscapeEvent(value: Any?) {
        waterPhysics?.setPlaying(isLiquidActive)
        updateUniforms()
    }

    private fun onStageEvent(event: Event) {
        updateUniforms()
    }

    private fun applyMacros() {
        // Starts from a fresh copy of the config's macros each time, so a flag that was switched
        // off leaves no macro behind.
        this.currentConfig!!.macros = config.macros.toMutableSet()
        if (maskTexture == null) {
            this.currentConfig!!.macros.add("NO_MASK")
        }
        if (subsurface) {
            this.currentConfig!!.macros.add("SSS")
        }
        if (beach) {
            this.currentConfig!!.macros.add("BEACH")
        }
        if (deepWater) {
            this.currentConfig!!.macros.add("DEEP_WATER")
        }
        // Foam macros need both allowFoam from the config and their own flag.
        if (this.currentConfig!!.allowFoam) {
            if (foamLocal) {
                this.currentConfig!!.macros.add("FOAM_LOCAL")
            }
            if (foamGlobal) {
                this.currentConfig!!.macros.add("FOAM_GLOBAL")
            }
            if (foamShadow) {
                this.currentConfig!!.macros.add("FOAM_SHADOW")
            }
        }
        if (this.currentConfig!!.allowInteractive && interactive) {
            this.currentConfig!!.macros.add("INTERACTIVE")
        }
        if (snow) {
            this.currentConfig!!.macros.add("SNOW")
        }
        // getShader returns a cached program or loads one with the macro set just built.
        shader = getShader(waterState)
        // A cached program may have been built with older macros, so the current ones are pushed
        // again.
        shader?.macros = this.currentConfig!!.macros
        // Geo waves get the same macro set.
        geoWaves.updateShader(this.currentConfig!!.macros)
    }

    private fun updateUniforms() {
        // Does nothing until GL is set up, because the params arrays and currentConfig come from
        // doInit.
        if (!isGlInitialized) return
        val previousState = waterState
        updateState()
        // A state change alters the macros and the shader program, so those are rebuilt first.
        if (previousState != waterState) {
            applyMacros()
        }
        // The phase enters squared: an overcast phase of 0.5 gives (1 - 0.5)^2 = 0.25.
        overcastFactor = Math.pow(
                (1f - landscapeContext.getWeather().sky.overcastTransitionPhase).toDouble(),
                2.0).toFloat()
        val horizonY: Float = landscapeView.horizon
        skyModel.getSunPosition(pointerPosition)
        var radius: Float = skyModel.getSunSize() * skyModel.scale / 2
        val y: Int
        val s: Float
        val horizonLevel = landscapeView.getLandscapeInfo().defaultView.manifest.horizonLevel
        val bY = localToGlobal(Point(0f, horizonLevel.toFloat())).y
        // the sun lights the water while it is above the horizon, otherwise the moon does
        val isLand = pointerPosition.y - radius * LAND_HORIZONT_SHIFT < bY
        if (isLand) {
            skyModel.getSunPosition(pointerPosition)
            y = skyModel.getSunColor()
            s = if (skyModel.isSunVisible) 1f else 0f
        } else {
            skyModel.getMoonPosition(pointerPosition)
            radius = skyModel.getMoonSize() * skyModel.scale / 2
            // Moonlight is white, and its visibility depends on whether the moon is hidden.
            y = 0xFFFFFF
            s = if (skyModel.isMoonHidden()) 0f else 1f
        }
        val wind: Wind = landscapeContext.getWeather().wind
        // applyWind gets the unsigned speed. The direction falls back to -90 when the model's
        // value is NaN or infinite.
        applyWind(abs(landscapeContext.getWindSpeed()))
        if (wind.direction.value.isInfinite() || wind.direction.value.isNaN()) {
            setWindDirection(-90.0f)
        } else setWindDirection(wind.direction.value)
        // Uses the chosen body's radius. With radius 20 and a y offset of 10 from
        // landscapeView.horizon, 1 - 10/20*0.75 = 0.625, so the value is sqrt(0.625)*20 ≈ 15.8. It
        // is 0 once the offset exceeds radius/0.75.
        val horizontDistance = sqrt(max(1.0f - abs(pointerPosition.y - horizonY) / radius * FAR_PART_POWER, 0f)) * radius
        updateFog(landscapeContext.fogModel.visibilityDistance)
        setFogColor(landscapeContext.fogModel.fogColor)
        fogParams2[1] = horizontDistance
        // The horizon line's global y, then flipped to count from the bottom of the renderer.
        fogParams2[2] = localToGlobal(Point(0.0f, currentConfig!!.horizonLevel)).y
        fogParams2[2] = pixelScale.y - fogParams2[2] - 1
        val precipitation: Precipitation = landscapeContext.getWeather().sky.precipitation
        // Reset on every update, so rain ripples stop as soon as precipitation ends or its density
        // falls to 0.0001 or below.
        rainRipples.setIntensity(-100f)
        if (precipitation.isRain) {
            val density: Float = precipitation.resolveDensity()
            if (density > 0.0001f) {
                rainRipples.setIntensity(density)
            }
        }
        val seaColor: Color
        // At night the sea tint is white; by day it follows the sky light colour.
        if (landscapeView.getLandscapeInfo().defaultView.isNight) {
            seaColor = Color(1f)
        } else {
            val dayTime: Int = landscapeContext.skyLightModel.currentColor
            seaColor = Color(dayTime)
        }
        if (waterState === WaterState.LIQUID) {
            // Liquid water mixes 40% of the tinted config colour with 24% of the fog colour.
            val fogColor = Color(landscapeContext.fogModel.fogColor)
            color.setRgb(Color(currentConfig!!.color))
            color.setRgb(color.rgb.multiply(seaColor))
            color.setRgb(color.rgb.scale(0.39999998f).add(fogColor.scale(0.24000001f)))
        } else {
            color.setRgb(Color(currentConfig!!.color))
            color.setRgb(color.rgb.multiply(seaColor))
        }
        // Squared per channel after mixing.
        color.setRgb(color.rgb.multiply(color.rgb))
        daytimeColor.setRgb(seaColor)
        computedAlpha = computeAlpha()
        sunParams[0] = pointerPosition.x
        // Like fogParams2[2], y is flipped to count from the bottom.
        sunParams[1] = pixelScale.y - pointerPosition.y - 1
        sunParams[2] = radius
        // Sun strength in the shader: visibility, dimmed by overcast and by the water's alpha.
        sunParams[3] = s * overcastFactor * computedAlpha
        sunColor.setRgb(Color(y))
        sunColor.w = overcastFactor
        // w is 1 when the sun lights the water and 0 when the moon does.
        ambientColor = Vec4(seaColor, if (isLand) 1.0f else 0.0f)
    }

    private fun drop() {
        // Frees what doInit created: the ripple simulations only when they exist, and both shader
        // slots before the cache is cleared so that getShader reloads them.
        geoWaves.release(isGlInitialized)
        if (interactive) {
            rainRipples.release()
            touchRipples.release()
        }
        rippleDummy!!.dispose()
        transparentDummy!!.dispose()
        fbo!!.release()
        renderer.shaders.dispose(shaders[WaterState.LIQUID.ordinal - 1])
        renderer.shaders.dispose(shaders[WaterState.ICE.ordinal - 1])
        shaders.fill(null)
        shader = null
    }

    private fun updateState() {
        // Ice needs winter and iceEnabled. The ice and noise textures are requested on every call,
        // and loadTexture ignores repeats.
        if (landscapeContext.getDay().getSeasonId() == "winter" && iceEnabled) {
            loadTexture(TextureType.ICE, "water/ice_0.jpg", 44)
            loadTexture(TextureType.NOISE, "water/noise_0.jpg", 60)
            if (waterState === WaterState.ICE) {
                return
            }
            waterState = WaterState.ICE
            // The config is cloned only on a state change, so values that applyWind writes into
            // currentConfig never reach config itself.
            currentConfig = config.clone()
            currentConfig!!.setIceParameters()
        } else {
            loadTexture(TextureType.FOAM, "water/foam_0.jpg", 44)
            if (waterState === WaterState.LIQUID) return
            waterState = WaterState.LIQUID
            currentConfig = config.clone()
        }
        // Reached only when the state changed, because both branches return early otherwise.
        waterPhysics?.setPlaying(isLiquidActive)
    }

    private fun computeAlpha(): Float {
        var computedAlpha = 1.0f
        if (waterState === WaterState.LIQUID) {
            // Ice is always opaque. Liquid alpha is 1 - (1 - smoothstep(t)) * overcastFactor,
            // where t is the inverse lerp of windStrength over 0..0.17. A full overcast (factor 0)
            // gives 1, and a clear sky (factor 1) gives smoothstep(t).
            val t: Float = Interpolation.inverseLerp(windStrength, 0f, 0.17f)
            computedAlpha = 1f - (1f - Interpolation.smoothstep(t)) * overcastFactor
        }
        return computedAlpha
    }

    /**
     * Programs are cached per state and built once with the macros current at that moment;
     * applyMacros then reassigns the macros.
     */
    private fun getShader(state: WaterState): ShaderProgram {
        val shaderName: String
        if (state === WaterState.ICE) {
            if (shaders[WaterState.ICE.ordinal - 1] != null) {
                return shaders[WaterState.ICE.ordinal - 1]!!
            }
            shaderName = "ice"
        } else {
            if (shaders[WaterState.LIQUID.ordinal - 1] != null) {
                return shaders[WaterState.LIQUID.ordinal - 1]!!
            }
            shaderName = "water"
        }
        val program = renderer.shaders.loadShader(
                renderer, "landscape/share/water/shaders/$shaderName.glsl",
                currentConfig!!.macros)
        // Any state other than ICE, UNKNOWN included, uses the liquid slot.
        shaders[(if (state === WaterState.ICE) WaterState.ICE else WaterState.LIQUID).ordinal - 1] = program
        return program
    }

    private fun initRipples() {
        // Rain uses a 256 grid that wraps; touches use a 512 grid that drops points outside it.
        rainRipples.init(renderer, fbo!!, 256, false, RippleSimulation.RippleType.RAIN)
        rainRipples.damping = 0.96f
        rainRipples.strength = 0.8f
        touchRipples.init(renderer, fbo!!, 512, true, RippleSimulation.RippleType.TOUCH)
        touchRipples.damping = 0.99f
        touchRipples.setRadius(0.5f)
        touchRipples.strength = 0.1f
        if (currentConfig!!.type === WaterConfig.Type.NEAR) {
            // Near water scales touch strength inversely with camera height; for example, a camY
            // of 2 gives 0.125.
            touchRipples.strength = 0.25f / currentConfig!!.camY
        }
        // Comes last because computeScale reads rot and params, which doInit has already set.
        touchRipples.scale = touchRipples.computeScale(this)
    }

    private fun getLoadedTexture(index: Int): MpTexture? {
        val task = textures[index]
        // Only a successfully loaded texture is returned. Running or failed tasks yield null, so
        // callers fall back to a dummy.
        return if (task != null && task.isSuccess) task.baseTexture else null
    }

    private val isFoamEnabled: Boolean
        private get() = currentConfig!!.allowFoam and (foamGlobal or foamLocal)

    fun loadGeoWaves(path: String) {
        Logger.debug("WaterLayer", "loadGeoWavesAnimationData($path)")
        if (landscapeView.isDisposed) return
        geoWaves.loadFrames(landscapeView.renderer, path)
    }

    fun loadTexture(type: TextureType, path: String, flags: Int = 42) {
        var task = textures[type.index]
        // A running or succeeded task blocks a reload, while a failed one is replaced by a new
        // attempt.
        if (task != null && (task.isRunning || task.isSuccess)) return
        Logger.debug("WaterLayer", "loadTexture($type, $path)")
        if (type === TextureType.RIPPLE) {
            val texture = BitmapTexture(landscapeView.renderer.manager, path, GLES20.GL_TEXTURE_2D, -1)
            // For ripples, the flags become the texture's filter setting rather than load flags.
            texture.filter = flags
            textures[type.index] = TextureLoaders.loadFromPath(landscapeView.renderer, path, texture).also { it.start() }
        } else {
            task = AppdataTextureTask(renderer, path, 604800000L)
            task.setFlags(flags)
            textures[type.index] = task
            // The listener uploads the texture on the render thread once loading succeeds.
            task.onFinishSignal.addOnce(TextureLoadListener(task, this))
            task.start()
        }
    }

    fun updateFog(horizontDistance: Float) {
        // Ocean fog is weighted by 2, and other water by 5.
        val power = if (currentConfig!!.type == WaterConfig.Type.OCEAN) {
            2f
        } else {
            5f
        }
        // Distances over 3700 are clamped, and the density never drops below the density at 7000.
        val f = min(horizontDistance, 3700f)
        val value = FogModel.computeDensity(7000f)
        fogParams.set(3, max(
                value, FogModel.computeDensity(f)) * power)
        // A steep curve of distance over 3700: 370 gives 0.1^0.1 ≈ 0.79, and 3700 gives 1.
        fogParams2[3] = (f / 3700f).pow(0.1f)
    }

    fun setFogColor(fogColor: Int) {
        fogParams.setRgb(Color(fogColor))
    }

    fun setBeach(value: Boolean) {
        // Before initialization only the flag is stored, and doInit builds the macros from it.
        beach = value
        if (initialized) {
            renderer.runOnGlThread { applyMacros() }
        }
    }

    fun setDeepWater(water: Boolean) {
        deepWater = water
        if (initialized) {
            renderer.runOnGlThread { applyMacros() }
        }
    }

    /**
     * Makes the foam shadowed.
     * It is only applied when foam is allowed.
     * @param value
     */
    fun setFoamShadow(value: Boolean) {
        foamShadow = value
        if (initialized) {
            renderer.runOnGlThread { applyMacros() }
        }
    }

    fun setFoamGlobal(value: Boolean) {
        foamGlobal = value
        if (initialized) {
            renderer.runOnGlThread { applyMacros() }
        }
    }

    /**
     * Only rebuilds macros; updateState decides on the next updateUniforms whether the water turns
     * to ice.
     */
    fun setIceEnabled(value: Boolean) {
        iceEnabled = value
        if (initialized) {
            renderer.runOnGlThread { applyMacros() }
        }
    }

    fun setInteractive2(value: Boolean) {
        if (initialized) {
            renderer.runOnGlThread {
                // The simulations are created or released inside the GL-thread task, and
                // interactive is set in that same task after they exist or are gone.
                if (value && !interactive) {
                    initRipples()
                } else if (!value && interactive) {
                    rainRipples.release()
                    touchRipples.release()
                }
                interactive = value
                applyMacros()
            }
        } else {
            interactive = value
        }
    }

    fun setFoamLocal(value: Boolean) {
        foamLocal = value
        if (initialized) {
            renderer.runOnGlThread { applyMacros() }
        }
    }

    fun setSubsurface(value: Boolean) {
        subsurface = value
        if (initialized) {
            renderer.runOnGlThread { applyMacros() }
        }
    }

    fun setWaterPhysics(waterPhysics: WaterPhysics?) {
        this.waterPhysics = waterPhysics
        // Sounds start only if this layer is already on a stage.
        this.waterPhysics?.setPlaying(isLiquidActive && stage != null)
    }

    fun setWindDirection(value: Float) {
        // A fixed flow keeps the direction that doInit took from the config.
        if (currentConfig!!.flowDirectionType === WaterConfig.FlowDirectionType.FIXED) return
        // Turns the downward vector by value, then pushes it 0.5 further toward its own x side
        // before normalizing.
        flowDirection = ControlPoint(0f, -1f).rotate(value)
        flowDirection = flowDirection.plus(
                ControlPoint(if (flowDirection.x < 0) -0.5f else 0.5f, 0f))
        flowDirection.normalize()
        // A direction opposing the config's loses its component along it. Example: config (0,1)
        // and computed (0.6,-0.8) give cos -0.8, leaving (0.6,0), which normalizes to (1,0).
        if (currentConfig!!.flowDirectionType === WaterConfig.FlowDirectionType.SEMICIRCLE) {
            val cos: Float = currentConfig!!.flowDirection.dot(flowDirection)
            if (cos < 0) {
                flowDirection = flowDirection.minus(currentConfig!!.flowDirection.times(cos))
                flowDirection.normalize()
            }
        }
    }

    fun applyWind(windSpeed: Float) {
        // Runs from 0.03 with no wind up to 1, reached at a speed of 8^1.5 * 0.836 ≈ 18.9. For
        // example, speed 9.46 normalizes to 0.5 and gives a windStrength of 0.515.
        windStrength = normalizeWindSpeed(windSpeed) * 0.97f + 0.03f
        // The sign of the speed sets the direction of the drift velocities below; updateUniforms
        // passes it unsigned.
        val windDirection = Math.signum(windSpeed)
        when (waterState) {
            WaterState.LIQUID -> {
                // Grows with the square of the speed: speed 4 gives 0.6125*16/80 = 0.1225.
                val physicalVelocity = 0.6125f * windSpeed * windSpeed * 1.0f / 80.0f
                // Runs from 0.5 in calm air to 1 at speed 8 and above.
                val choppyMod = Interpolation.smoothstep(min(windSpeed / 8f, 1f)) * 0.5f + 0.5f

                if (currentConfig!!.type === WaterConfig.Type.OCEAN) {
                    waveFrequency.x = currentConfig!!.waveFrequency * 0.25f
                    waveFrequency.y = currentConfig!!.waveFrequency * 0.5f
                } else {
                    waveFrequency.x = currentConfig!!.waveFrequency * 0.5f
                    waveFrequency.y = currentConfig!!.waveFrequency * 0.5f
                }
                params4[2] = waveFrequency.x
                params4[3] = waveFrequency.y
                val avgWaveSpeed = (waveFrequency.x + waveFrequency.y) * 0.5f
                val directedVelocity = physicalVelocity * windDirection
                currentConfig!!.windSpeed = config.windSpeed * directedVelocity * avgWaveSpeed * 1.5f
                currentConfig!!.lfWindSpeed = directedVelocity * currentConfig!!.lfWaveFrequency * config.windSpeed * config.lfWindSpeed

                val lfWavePower: Float
                if (currentConfig!!.type === WaterConfig.Type.OCEAN) {
                    // Ocean swell begins only above a wind strength of 0.15.
                    lfWavePower = max(windStrength - 0.15f, 0.0f).pow(0.6f)
                } else {
                    lfWavePower = windStrength.pow(0.5f)
                }
                params3[2] = currentConfig!!.lfWaveHeight * lfWavePower * (0.8f * choppyMod + 0.2f)
                params4[0] =
                        currentConfig!!.lfWaveChoppy * sqrt(windStrength)
                params3[3] =
                        currentConfig!!.lfWaveFrequency / (choppyMod * 0.6f + 0.4f)
                params2[2] =
                        currentConfig!!.waveHeight *
                                (Interpolation.smoothstep(sqrt(windStrength)) * 1.5f *
                                max(1f - lfWavePower, 0.75f))
                params3[0] =
                        currentConfig!!.lengthyReflections - windStrength * 0.15f
                currentConfig!!.waterSpeed = config.waterSpeed * (windStrength * 0.2f + 1f)
                params3[1] =
                        currentConfig!!.smoothReflections * (windStrength.pow(0.333f) * currentConfig!!.smoothReflectionsMax + 1.0f)
                params2[3] =
                        min(currentConfig!!.opacity * (windStrength * 0.3f + 0.9f), 1f)
                params2[1] =
                        min(currentConfig!!.fresnelF0 + windStrength * 0.1f, 1f)
                computedAlpha = computeAlpha()
                // Fresnel and opacity follow the alpha but keep at least 20% of their value.
                params2[1] *= max(computedAlpha, 0.2f)
                params2[3] *= max(computedAlpha, 0.2f)
                // When foam is off, params5 keeps its old values and doRender does not send it.
                if (isFoamEnabled) {
                    params5[0] = Interpolation.lerp(0.95f, 0.2f, windStrength.pow(0.5f))
                    params5[1] = Interpolation.lerp(0.1f, 0.05f, windStrength)
                    params5[2] = Interpolation.lerp(0.3f, 0.99f, windStrength)
                    params5[3] = windStrength.pow(1.2f) * 0.75f
                }
            }
            WaterState.ICE -> {
                // Ice ignores most wind effects and restores the config's plain values.
                val physicalVelocity = 0.6125f * windSpeed * windSpeed * 0.03f / 5.0f
                currentConfig!!.windSpeed = physicalVelocity * windDirection * config.windSpeed

                waveFrequency.x = currentConfig!!.waveFrequency
                waveFrequency.y = currentConfig!!.waveFrequency
                params4[2] = waveFrequency.x
                params4[3] = waveFrequency.y
                params2[2] =
                        currentConfig!!.waveHeight
                params3[0] =
                        currentConfig!!.lengthyReflections
                params2[1] =
                        currentConfig!!.fresnelF0
                params2[3] =
                        currentConfig!!.opacity
                params3[1] =
                        currentConfig!!.smoothReflections
            }
            else -> {}
        }
        // Set for every state, so the shader receives the latest strength.
        params[2] = windStrength
    }

    override fun doDispose() {
        // Load tasks are disposed even if GL was never set up, and GL objects only if it was.
        for (texture in textures) {
            if (texture == null) continue
            texture.dispose()
        }
        if (isGlInitialized) {
            drop()
        }
        if (waterPhysics != null) {
            // restart disposes the sound players.
            waterPhysics!!.restart()
        }
        super.doDispose()
    }

    override fun doInit() {
        GlWrapper.checkError("WaterLayer.doInit() 1")
        // A second init first frees the previous GL objects.
        if (initialized) {
            drop()
        }
        val mask = maskTexture
        val textureHeight: Int
        if (mask != null) {
            textureHeight = (mask.height * mask.scale).toInt()
        } else {
            textureHeight = landscapeView.height
        }
        // The projection uses the mask's scaled height, or the view's height when there is no
        // mask.
        config.computeProjection(textureHeight)
        // Must come before the params arrays, which read currentConfig.
        updateState()
        GlWrapper.checkError("WaterLayer.doInit() 2")
        params = floatArrayOf(
                currentConfig!!.camY,
                currentConfig!!.angleX,
                0.0f,
                currentConfig!!.biasY
        )
        params2 = floatArrayOf(
                currentConfig!!.dirZ,
                currentConfig!!.fresnelF0,
                currentConfig!!.waveHeight,
                currentConfig!!.opacity
        )
        params3 = floatArrayOf(
                currentConfig!!.lengthyReflections,
                currentConfig!!.smoothReflections,
                0.0f,
                currentConfig!!.lfWaveFrequency
        )
        // waveFrequency is still zero on the first init; applyWind below fills params4[2] and
        // params4[3].
        params4 = floatArrayOf(
                currentConfig!!.lfWaveChoppy,
                currentConfig!!.reflectionPercent,
                waveFrequency.x,
                waveFrequency.y
        )
        params5 = floatArrayOf(
                0.0f,
                0.0f,
                0.0f,
                0.0f
        )
        rot = Vec4.rotation(currentConfig!!.angleX)
        val view: Float = landscapeView.width.toFloat()
        val height: Float = landscapeView.height.toFloat()
        // renderer size, then the view's aspect ratio and its inverse
        pixelScale.x = renderer.viewWidth.toFloat()
        pixelScale.y = renderer.viewHeight.toFloat()
        pixelScale.z = view / height
        pixelScale.w = height / view
        fogParams2 = floatArrayOf(
                currentConfig!!.unitsToMeters,
                0f, 0f, 1f
        )
        offset = Vec4(0.0f, 0.0f, 0.0f, 0.0f)
        flowOffset = ControlPoint(0.0f, 0.0f)
        if (currentConfig!!.flowDirectionType === WaterConfig.FlowDirectionType.FIXED) {
            flowDirection = currentConfig!!.flowDirection
        }
        // Wind 1 and fog distance 50000 are starting values until updateUniforms runs with real
        // weather.
        applyWind(1.0f)
        updateFog(50000f)
        // One 4-byte buffer is filled twice, with its position reset before each texture is
        // created from it.
        val dummyTexture = ByteArrayBuffer(4)
        dummyTexture.put(byteArrayOf(127, 127, 255.toByte(), 255.toByte()))
        dummyTexture.setPosition(0)
        // Bound in place of the ripple texture until that texture has finished loading.
        rippleDummy =
                BaseTexture(renderer.manager, 1, 1, 4, dummyTexture, 1)
        dummyTexture.put(byteArrayOf(0, 0, 0, 0))
        dummyTexture.setPosition(0)
        // Transparent fallback for the foam, ice and noise textures.
        transparentDummy =
                BaseTexture(renderer.manager, 1, 1, 4, dummyTexture, 1)
        GlWrapper.checkError("WaterLayer.doInit() 3")
        // Shared by geo waves and both ripple simulations; each simulate call resizes it to its
        // own grid before use.
        fbo = FrameBuffer(renderer, 256, 256)
        // the construction made and bound the framebuffer; the one bound before is bound again
        fbo!!.restoreViewport()
        geoWaves.init(renderer, fbo!!)
        GlWrapper.checkError("WaterLayer.doInit() 4")
        // Needs fbo, rot and params, so it comes after them.
        if (interactive) {
            initRipples()
        }
        GlWrapper.checkError("WaterLayer.doInit() 5")
        applyMacros()
        updateUniforms()
        GlWrapper.checkError("WaterLayer.doInit()")
        // Taken last, so doRender's time starts near zero.
        startTime = TimeUtils.nowGmt()
        lastTime = 0f
        initialized = true
    }

    override fun doMotion(e: InputEvent) {
        // The touch reuses the scratch point, converted to a fraction of the view's size.
        pointerPosition.x = e.x
        pointerPosition.y = e.y
        e.setHandled(true)
        val point: Point = globalToLocal(pointerPosition, pointerPosition)
        point.x /= landscapeView.width.toFloat()
        point.y /= landscapeView.height.toFloat()
        // A new touch replaces any previous point, a move updates it, and any other event removes
        // it.
        if (e.isStart()) {
            if (touchId != -1) {
                touchRipples.removePoint(touchId)
            }
            touchId = touchRipples.addPoint()
            touchRipples.updatePoint(this, point, touchId)
        } else if (e.isMove()) {
            touchRipples.updatePoint(this, point, touchId)
        } else {
            touchRipples.removePoint(touchId)
        }
    }

    override fun doRender(transform: FloatArray) {
        // A non-zero timeOverride replaces the clock and counts as playing.
        val play = landscapeView.landscape.isPlay() || timeOverride != 0L
        val time = ((if (timeOverride == 0L) TimeUtils.nowGmt() else timeOverride) - startTime) / 1000.0f
        // Zero while paused, so the offsets and ripples hold still.
        val delta = if (play) time - lastTime else 0f
        lastTime = time
        elapsedTime += delta
        uvRatio.data[0] = width / renderer.viewWidth.toFloat()
        uvRatio.data[1] = renderer.viewWidth.toFloat() * height / (renderer.viewHeight.toFloat() * width)
        flowOffset.x = flowOffset.x + currentConfig!!.waterSpeedLf * delta
        flowOffset.y = flowOffset.y + currentConfig!!.waterSpeed * delta
        // Keeps each value in [0,1): 1.3 becomes 0.3 and -0.2 becomes 0.8.
        flowOffset.x = flowOffset.x - floor(flowOffset.x)
        flowOffset.y = flowOffset.y - floor(flowOffset.y)
        val windModeCorrection = if (currentConfig!!.flowDirectionType === WaterConfig.FlowDirectionType.FIXED) {
            // 0.1 m/s drift for a fixed flow direction
            0.1f / currentConfig!!.unitsToMeters
        } else {
            0f
        }
        // xy advance the small waves by windSpeed and zw the large ones by lfWindSpeed, both along
        // flowDirection.
        offset = offset.plus(
                Vec4(
                        flowDirection.multiply((currentConfig!!.windSpeed + windModeCorrection) * delta),
                        flowDirection.multiply((currentConfig!!.lfWindSpeed + windModeCorrection) * delta)
                )
        )
        // Kotlin's % keeps the dividend's sign, so negative drift stays within (-27, 0] for xy and
        // (-1, 0] for zw.
        offset.x = offset.x % 27.0f
        offset.y = offset.y % 27.0f
        offset.z = offset.z % 1.0f
        offset.w = offset.w % 1.0f
        // Example: width 200 with transform[0] = 0.01 gives 1 / (200*0.5*0.01) = 1, and dx is then
        // 0 because of the (1 - pixelSize) factor.
        val pixelSize = 1 / (width * 0.5f * transform[0])
        val dx =
                ((-transform[12] - 1) / max(2 / pixelSize - 2, 1e-8f) * 2 - 1) *
                        (1 - pixelSize) * 0.5f
        val dy = transform[13] * 0.5f + 0.5f -
                uvRatio.data[1] / pixelSize
        val gl = GlWrapper
        gl.enable(gl.blend())
        gl.enable(gl.depthTest())
        // The ripples step before the water is drawn, so their normals belong to this frame.
        if (interactive) {
            rainRipples.simulate(delta, elapsedTime, play)
            touchRipples.simulate(delta, elapsedTime, play)
        }
        // A copy, so the stored params3 keeps its low-frequency wave height.
        val sumWaves = params3.copyOf()

        // without geo waves the low-frequency wave height is dropped
        if (!geoWaves.isLoaded()) {
            sumWaves[2] = 0f
        }
        geoWaves.draw(sumWaves, flowOffset.x, offset)
        gl.disable(gl.depthTest())
        val shader = shader ?: throw IllegalStateException("Required value was null.")
        shader.bind()
        shader.setUniformVector4(
                "resolution", pixelScale.data, 1)
        shader.setUniformVector4(
                "touch",
                floatArrayOf(
                        dx,
                        -pixelSize * dy,
                        pixelSize,
                        touchRipples.scale
                ), 1
        )
        shader.setUniformVector2(
                "uv_ratio", uvRatio.data, 1)
        shader.setUniformVector4("params", params, 1)
        shader.setUniformVector4("params2", params2, 1)
        shader.setUniformVector4("params3", sumWaves, 1)
        shader.setUniformVector4("params4", params4, 1)
        // Foam parameters go only to a shader whose config allows foam.
        if (isFoamEnabled) {
            shader.setUniformVector4("params5", params5, 1)
        }

        if (interactive) {
            if (waterState === WaterState.LIQUID) {
                shader.setUniformVector4(
                        "params6",
                        floatArrayOf(
                                rainRipples.amplitude,
                                touchRipples.amplitude,
                                0.0f,
                                0.0f
                        ), 1
                )
            }
        }
        shader.setUniformVector4("color", color.data, 1)
        val uniformNames = shader.macros
        // daytime_color is sent only to programs built with USE_REAL_REFLECTION.
        if (uniformNames.contains("USE_REAL_REFLECTION")) {
            shader.setUniformVector4("daytime_color", daytimeColor.data, 1)
        }
        shader.setUniformMatrix2("rotation", rot.data, 1)
        shader.setUniformVector4("offset", offset.data, 1)
        shader.setUniformVector4("fog_params", fogParams.data, 1)
        shader.setUniformVector4("fog_params2", fogParams2, 1)
        shader.setUniformVector4("sun_params", sunParams, 1)
        shader.setUniformVector4("sun_color", sunColor.data, 1)
        shader.setUniformVector4("ambient", ambientColor.data, 1)
        if (waterState === WaterState.LIQUID) {
            shader.setUniformVector2("time", flowOffset.data, 1)
        }

        // texture units are fixed per slot
        if (reflection.enabled) {
            reflection.renderTexture.markUpdated()
            reflection.renderTexture.bind(0)
        }

        maskTexture?.bind(1)
        // The ripple texture is used once its task has finished, and the 1x1 dummy until then.
        val rippleTexture = if (textures[TextureType.RIPPLE.index] != null
                && textures[TextureType.RIPPLE.index]!!.isFinished) {
            textures[TextureType.RIPPLE.index]!!.baseTexture!!
        } else rippleDummy
        rippleTexture!!.bind(2)
        if (waterState === WaterState.LIQUID) {
            geoWaves.getCurrentData().bind(3)
            val sTexture = getLoadedTexture(TextureType.FOAM.index) ?: transparentDummy!!
            sTexture.bind(4)
            if (interactive) {
                rainRipples.normalsData.bind(5)
                touchRipples.normalsData.bind(6)
            }
            foamMask?.bind(7)
        } else {
            val iceTexture = getLoadedTexture(TextureType.ICE.index) ?: transparentDummy
            iceTexture!!.bind(3)
            val iceNoiseTexture = getLoadedTexture(TextureType.NOISE.index) ?: transparentDummy
            iceNoiseTexture!!.bind(4)
        }
        // The water's rectangle in uv has height h2. The mask rect picks part of it, shifted by dx
        // and dy, with y measured from the top.
        val h2: Float = uvRatio.data[1] / pixelSize
        val viewRect: Vec4 = Vec4(0.0f, 0.0f, 1.0f, h2)
        val water: WaterInfo = landscapeView.getLandscapeInfo().defaultView.water ?: throw IllegalStateException("Required value was null.")
        val maskRect: Rectangle = water.maskRect ?: Rectangle(0f, 0f, 1f, 1f)
        val maskLeft = viewRect.get(0) + (viewRect.get(2) - viewRect.get(0)) * maskRect.left - dx
        val maskTop = viewRect.get(1) + (viewRect.get(3) - viewRect.get(1)) * (1f - maskRect.top) + dy
        val maskRight = viewRect.get(0) + (viewRect.get(2) - viewRect.get(0)) * maskRect.right - dx
        val maskBottom = viewRect.get(1) + (viewRect.get(3) - viewRect.get(1)) * (1f - maskRect.bottom) + dy
        val backgroundRect = Vec4(maskLeft, maskTop, maskRight, maskBottom)
        // Scaled by pixelSize around 0.5, then mapped to clip space as 2x - 1 for the quad's
        // position; the uv rectangle keeps the scaled 0..1 values.
        backgroundRect.setAll(backgroundRect.copy().subtract(0.5f).multiply(pixelSize).add(0.5f))
        val viewSize = backgroundRect.times(2.0f).minus(1.0f)
        // Blending is off for the water quad itself.
        gl.disable(gl.blend())
        gl.blendFunc(gl.srcAlpha(), gl.oneMinusSrcAlpha())
        drawer.drawQuad(
                Rectangle(
                        viewSize.get(0), viewSize.get(1),
                        viewSize.get(2) - viewSize.get(0),
                        viewSize.get(3) - viewSize.get(1)
                ),
                Rectangle(
                        backgroundRect.get(0), backgroundRect.get(1),
                        backgroundRect.get(2) - backgroundRect.get(0),
                        backgroundRect.get(3) - backgroundRect.get(1)
                )
        )
    }

    override fun doStageAdded() {
        // Every listener added here is removed in doStageRemoved.
        skyModel.onChange.add(::onStageEvent)
        landscapeView.landscape.playChangeEvent.add(::onLandscapeEvent)
        val stage = stage ?: throw IllegalStateException("Required value was null.")
        stage.onResize.addListener(stageResizeListener)
        waterPhysics?.setPlaying(isLiquidActive)
        updateUniforms()
    }

    override fun doStageRemoved() {
        val stage = stage ?: throw IllegalStateException("Required value was null.")
        stage.onResize.removeListener(stageResizeListener)
        // Sounds stop whenever the layer leaves the stage.
        waterPhysics?.setPlaying(false)
        skyModel.onChange.remove(::onStageEvent)
        landscapeView.landscape.playChangeEvent.remove(::onLandscapeEvent)
    }

    fun refresh() {
        updateUniforms()
    }

    /**
     * Throws when the landscape's manifest has no water configuration.
     */
    val config: WaterConfig
        get() = landscapeView.getLandscapeInfo().defaultView.manifest.water ?: throw IllegalStateException("Required value was null.")

    val landscapeContext: LandscapeContext
        get() = skyModel.context

    val isInitialized: Boolean
        get() = initialized

    fun setSize(w: Float, h: Float) {
        // An unchanged size does nothing; otherwise the hit rectangle is created once and then
        // resized in place.
        if (width == w && height == h) return
        width = w
        height = h
        val hitRect = hitRect
        if (hitRect == null) {
            this.hitRect = Rectangle(0f, 0f, w, h)
        } else {
            hitRect.width = w
            hitRect.height = h
        }
    }

    val isIceEnabled: Boolean
        get() = iceEnabled
    val skyModel: SkyModel
        get() = landscapeView.sky.getSky().skyModel

    enum class TextureType(val index: Int) {
        RIPPLE(0), FOAM(1), ICE(2), NOISE(3), NUM(4)
    }

    enum class WaterState {
        UNKNOWN, LIQUID, ICE
    }

    /**
     * applyWind sets it within [0.03, 1] for the speeds its callers pass, and computeAlpha reads
     * it.
     */
    private var windStrength = 0f

    /**
     * Forwards a sky delta to refresh; SkyChangeHandlerB does the same.
     */
    private class SkyChangeHandlerA(private val water: WaterLayer) : (DeltaEvent) -> Unit {
        override fun invoke(event: DeltaEvent) {
            water.refresh()
        }
    }

    /**
     * Forwards a play change to onLandscapeEvent, as PlayChangeHandlerB does.
     */
    private class PlayChangeHandlerA(private val water: WaterLayer) : (kotlin.Any?) -> Unit {
        override fun invoke(o: kotlin.Any?) {
            water.onLandscapeEvent(o)
        }
    }

    private class SkyChangeHandlerB(private val water: WaterLayer) : (DeltaEvent) -> Unit {
        override fun invoke(event: DeltaEvent) {
            water.refresh()
        }
    }

    private class PlayChangeHandlerB(private val water: WaterLayer) : (kotlin.Any?) -> Unit {
        override fun invoke(o: kotlin.Any?) {
            water.onLandscapeEvent(o)
        }
    }

    private class TextureLoadListener(
        private val task: AppdataTextureTask,
        private val water: WaterLayer,
    ) : EventListener<Event2> {
        override fun onEvent(event: Event2) {
            // Failed loads are dropped here, and loadTexture can retry them.
            if (!task.isSuccess) {
                return
            }
            val texture = task.requireBaseTexture()
            water.renderer.postRunnable {
                // Skips the upload if the texture is already uploaded.
                if (texture.isUploaded) {
                    return@postRunnable
                }
                texture.upload()
            }
        }
    }

    companion object {
        private const val LAND_HORIZONT_SHIFT = 0.9f
        private const val FAR_PART_POWER = 0.75f

        /**
         * Divides the speed by about 18.92 and caps the result at 1; 9.46 gives 0.5, and negative
         * speeds stay negative.
         */
        fun normalizeWindSpeed(speed: Float): Float {
            return min(speed / (8.0f.pow(1.5f) * 0.836f), 1.0f)
        }
    }
}
