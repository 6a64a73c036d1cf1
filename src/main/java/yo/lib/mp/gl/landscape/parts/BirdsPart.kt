package yo.lib.mp.gl.landscape.parts

import app.observable.LandscapeContextDelta
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Quad
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * A flock of birds of one species that crosses the view from time to time, vectorHeight above
 * the ground line at the given distance. Birds stay away at night and in rain or snow.
 */
open class BirdsPart @JvmOverloads constructor(
    distance: Float,
    path: String? = "birds",
    anchor: String? = null,
) : LandscapePart(path, anchor) {
    /**
     * The species' art name, e.g. "seagull", "crow".
     */
    @JvmField
    var species: String? = null

    @JvmField
    var vectorHeight = 0f

    private val flock = DisplayObjectContainer()
    private var pauseMs = 0L

    /**
     * Whether the weather and light let the flock fly now.
     */
    var isFlying = false
        private set

    private val tickListener = object : EventListener<Event2> {
        override fun onEvent(value: Event2) {
            step(context.ticker.deltaMs)
        }
    }

    init {
        setDistance(distance)
        for (i in 0 until FLOCK_SIZE) {
            // Placeholder art: one small dark shape a bird.
            val bird = Quad()
            bird.setSize(6f, 2f)
            bird.setColor(0x202020)
            bird.x = i * 14f
            bird.y = (i % 2) * 6f
            flock.addChild(bird)
        }
    }

    fun setVectorHeight(value: Float) {
        vectorHeight = value
    }

    override fun doCreateDob(): DisplayObject {
        return DisplayObjectContainer()
    }

    override fun doAttach() {
        (checkNotNull(dob) as DisplayObjectContainer).addChild(flock)
        flock.y = -vectorHeight * vectorScale
        update()
        context.ticker.onTick.add(tickListener)
    }

    override fun doDetach() {
        context.ticker.onTick.remove(tickListener)
        flock.parent?.removeChild(flock)
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light || delta.weather) update()
    }

    private fun update() {
        val weather = context.getWeather()
        isFlying = !context.skyLightModel.isDark() && !weather.sky.precipitation.have()
        flock.isVisible = isFlying
    }

    /**
     * The flock flies to the right at SPEED px per second; once past the view's right edge it
     * waits PAUSE_MS and starts again at the left edge.
     */
    private fun step(deltaMs: Long) {
        if (!isFlying || !isPlay) return
        if (pauseMs > 0) {
            pauseMs -= deltaMs
            return
        }
        flock.x += SPEED * vectorScale * deltaMs / 1000f
        if (flock.x > view.width) {
            flock.x = -FLOCK_SIZE * 14f
            pauseMs = PAUSE_MS
        }
    }

    companion object {
        private const val FLOCK_SIZE = 5
        private const val SPEED = 40f
        private const val PAUSE_MS = 20000L
    }
}
