/*
 * Turns each child container of a parent into a Bulb and shows the set only when the sky is dark
 * and the seasonal source reports garlands visible. applyColorTransform and the source's
 * garlandsVisibleEvent both lead to refreshVisibility, which toggles the parent and builds or
 * redraws the bulbs when the set becomes visible. Styles 1 and 4 animate: while the set is visible
 * and playing, every ticker tick updates elapsed and redraws. Styles 2 and 3 are static, with
 * elapsed held at 0. Styles 1 and 3 take random palette colors, and 2 and 4 stay white.
 */
package app.lights

import app.core.BuildConfig
import app.core.Logger
import app.core.TimeUtils
import app.seasonal.SeasonalVisibility
import app.time.Ticker
import kotlin.math.floor
import kotlin.random.Random
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class BulbArray(private val parent: DisplayObjectContainer, private val ticker: Ticker) {
    companion object {
        private val colorPalette = intArrayOf(0xffffff, 0xfff600, 0x91ff, 0x42ff61, 0xffa422, 0xff3434)
    }
    private var source: SeasonalVisibility? = null
    private var playing = false
    private var visible = false
    private var listening = false
    private var dark = false
    private var bulbs: MutableList<Bulb>? = null
    /**
     * Current time divided by BuildConfig.timeScale, minus startTime; every Bulb reads it to place
     * its wave.
     */
    var elapsed: Long = 0
    private var startTime: Long = 0
    /**
     * Length of one full dim-bright-dim cycle, in the same units as elapsed.
     */
    var period: Float = 3500f
    var maxBrightness: Float = 1.0f
    var speed: Float = 1.0f
    private var scale: Float = 1.0f
    var threshold: Float = 0.5f
    var glowStrength: Float = 0.6f
    private var style: Int = 1

    private val frameListener: EventListener<Any> = object : EventListener<Any> {
        override fun onEvent(value: Any) {
            refreshVisibility()
        }
    }

    /**
     * Runs on every tick while subscribed; the style check keeps static styles from advancing.
     */
    private val styleListener: EventListener<Event2> = object : EventListener<Event2> {
        override fun onEvent(value: Event2) {
            if (style != 3 && style != 2) {
                updateElapsed()
                refreshBulbs()
            }
        }
    }

    init {
        // The parent starts hidden until refreshVisibility finds both darkness and garland
        // visibility.
        parent.setVisible(false)
        parent.setInteractive(false)
    }

    private fun createBulb(b: DisplayObject): Bulb {
        val color = pickColor()

        val bulb = Bulb(this, b, color)
        bulb.setScale(this.scale)
        b.setVisible(true)
        return bulb
    }

    private fun pickColor(): Int {
        val palette = colorPalette
        // nextFloat is below 1, so the index always falls within the palette.
        val index = floor(palette.size * Random.nextFloat()).toInt()
        var color = 0xffffff
        when (this.style) {
             1, 3 -> color = palette[index]
             4, 2 -> color = 0xffffff
             
            else ->  {
                // An unknown style is logged and falls back to white.
                Logger.severe("unexpected style value, style=" + style)
            }
        }
        return color
    }

    private fun refreshBulbs() {
        // Static styles always show the first moment of the animation
        if (this.style == 3 || this.style == 2) {
            elapsed = 0
        }
        var list: MutableList<Bulb>? = bulbs
        if (list == null) {
            list = mutableListOf()

            val count = parent.children.size
            var i = 0
            while (i < count) {
                // Each child must be a DisplayObjectContainer, or the cast throws. Colors and
                // scale are fixed when the list is built, so later setStyle or setBulbScale calls
                // do not change existing bulbs.
                val bulbCon = parent.getChildAt(i) as DisplayObjectContainer
                bulbCon.setVisible(true)
                list.add(createBulb(bulbCon))
                i++
            }
            this.bulbs = list
        }
        for (i in 0 until list.size) {
            list[i].update()
        }
    }

    private fun updateElapsed() {
        elapsed = ((TimeUtils.currentTimeMillis().toDouble() / BuildConfig.timeScale) - startTime).toLong()
    }

    private fun updateListening() {
        // Tracking the subscription in listening keeps addListener and removeListener paired.
        val needListen = this.visible && this.playing && (this.style == 1 || this.style == 4)
        if (this.listening == needListen) {
            return
        }
        this.listening = needListen
        if (listening) {
            this.ticker.onTick.addListener(this.styleListener)
        } else {
            this.ticker.onTick.removeListener(this.styleListener)
        }
    }

    private fun refreshVisibility() {
        // A source must be set first; a dark-sky update without one throws IllegalStateException.
        val source = checkNotNull(this.source)
        val visible = this.dark && source.isGarlandsVisible
        if (this.visible == visible) {
            return
        }
        this.visible = visible
        parent.setVisible(visible)
        if (visible) {
            updateElapsed()
            refreshBulbs()
        }
        updateListening()
    }

    fun detach() {
        setSource(null)
        ticker.onTick.removeListener(this.styleListener)
    }

    fun setBulbScale(value: Float) {
        this.scale = value
    }

    /**
     * On the first non-null source, subscribes to its visibility event and evaluates visibility
     * right away.
     */
    fun setSource(value: SeasonalVisibility?) {
        val current = source
        if (current == null) {
            source = value
            if (value != null) {
                val event = value.garlandsVisibleEvent
                if (event != null) {
                    event.addListener(frameListener)
                }
            }
            if (value != null) refreshVisibility()
        } else {
            current.garlandsVisibleEvent.removeListener(frameListener)
        }
    }

    fun setPlaying(value: Boolean) {
        if (this.playing == value) {
            return
        }
        this.playing = value
        updateListening()
    }

    fun setStyle(value: Int) {
        this.style = value
    }

    fun applyColorTransform(transform: FloatArray, isDarkSky: Boolean) {
        this.parent.setColorTransform(transform)
        this.dark = isDarkSky
        refreshVisibility()
    }
}
