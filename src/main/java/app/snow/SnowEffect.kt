package app.snow

import app.core.FloatRange
import app.observable.LandscapeContextDelta
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Quad
import yo.lib.mp.gl.landscape.parts.DistancePart

/**
 * Snowfall over the landscape while it snows: density flakes per 100 px of the view's width,
 * each of a size from sizeRange (in 1/100 px) falling at a speed from speedRange (px per 100
 * s), in the given colour. Each flake is one plain shape.
 */
class SnowEffect : DistancePart("snow", Float.NaN) {
    @JvmField
    var sizeRange = FloatRange(400f, 750f)

    @JvmField
    var speedRange = FloatRange(1000f, 2500f)

    @JvmField
    var density = 0.2f

    @JvmField
    var color = 0xffffff

    private val speeds = ArrayList<Float>()

    private val tickListener = EventListener<Event2> { step(context.ticker.deltaMs) }

    override fun doAttach() {
        super.doAttach()
        val flakes = checkNotNull(dob) as DisplayObjectContainer
        val count = (density * view.width / 100f).toInt().coerceAtLeast(1)
        for (i in 0 until count) {
            val flake = Quad()
            val size = sizeRange.random() / 100f
            flake.setSize(size, size)
            flake.setColor(color)
            flake.x = view.width * Math.random().toFloat()
            flake.y = view.height * Math.random().toFloat()
            flakes.addChild(flake)
            speeds.add(speedRange.random() / 100f)
        }
        update()
        context.ticker.onTick.add(tickListener)
    }

    override fun doDetach() {
        context.ticker.onTick.remove(tickListener)
        (dob as? DisplayObjectContainer)?.removeChildren()
        speeds.clear()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        super.doLandscapeContextChange(delta)
        if (delta.all || delta.weather) update()
    }

    /**
     * Whether it snows now.
     */
    val isSnowing: Boolean
        get() = context.getWeather().sky.precipitation.isSnow

    private fun update() {
        dob?.isVisible = isSnowing
    }

    private fun step(deltaMs: Long) {
        if (!isPlay || !isSnowing) return
        val flakes = dob as? DisplayObjectContainer ?: return
        for ((i, flake) in flakes.children.withIndex()) {
            flake.y += speeds[i] * vectorScale * deltaMs / 1000f
            if (flake.y > view.height) flake.y -= view.height.toFloat()
        }
    }
}
