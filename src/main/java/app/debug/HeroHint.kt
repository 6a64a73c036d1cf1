/*
 * Shows a short animated text hint. The text field is created hidden inside the given container,
 * and start() reads its size, sets its pivot from the anchor and attaches a tick listener to an
 * IdleTimer. Each tick turns the wall-clock time since start() into a progress from 0 to 1, which
 * drives a fade-in, a fade-out and a linear scale from startScale to endScale. Once progress
 * passes 1, the hint stops its timer, takes the text out of the container and dispatches
 * onRemoved. Color and anchor are read only in start(), so set them before calling it; the scales,
 * duration, position and alpha are read again on every tick.
 */
package app.debug

import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.event.Event2
import rs.lib.mp.gl.ui.UiStyleRegistry
import rs.lib.mp.pixi.DisplayObjectContainer
import app.landscape.core.TextFieldFactory
import app.time.IdleTimer

class HeroHint(theme: UiStyleRegistry, private val container: DisplayObjectContainer) {
    /**
     * Target of the linear scale at progress 1, before the 0.35 factor applied in the tick.
     */
    private var endScale: Float = 2f
    var positionX: Float = 200f
    var positionY: Float = 200f
    private var startTime: Long = 0
    /**
     * Length of the whole animation in milliseconds, measured from the time start() records.
     */
    private var duration: Long = 1000
    /**
     * Overall opacity, multiplied by the fade curve on every tick.
     */
    var alpha: Float = 1f
    /**
     * Makes sure onFadeOut is dispatched only once per start().
     */
    private var finishedShowing: Boolean = false
    var onRemoved = Signal<Any>()
        private set
    private var anchor: Int = anchorCenter
    /**
     * The text starts invisible and is added to the container at once; the first tick shows it.
     */
    val view = run {
        val f = theme.temperatureFontStyle
        val textField = TextFieldFactory.createDefault(f)
        textField.setInteractive(false)
        textField.name = "hero"
        textField.alignment = 1
        textField.setVisible(false)
        textField.setSpriteScale(4)
        textField.setText("This is a test")
        container.addChild(textField)
        textField
    }

    var onFadeOut = Signal<Any>()
        private set

    private var startScale: Float = run {
        1f
    }
    private var color: Int = 0xffffff
    private var lastTickTime: Long = 0
    private var baseWidth: Float = 0f
    private var baseHeight: Float = 0f
    private var progress: Float = 0f
    private val ticker = IdleTimer(16)
    /**
     * The tick sets visibility, alpha, position and scale together, so the text never shows
     * untransformed.
     */
    private val tickListener = object : EventListener<Event2> {
        override fun onEvent(e: Event2) {
            val view = view
            view.setVisible(true)
            val t = System.currentTimeMillis()
            lastTickTime = t
            // Example: with a duration of 1000 ms and 500 ms elapsed, progress is 0.5.
            progress = (t - startTime) / duration.toFloat()
            if (progress > 1) {
                progress = 1f
                // dispose() runs here, yet the rest of this tick still draws one last frame at
                // progress 1, where alpha works out to 0.
                this@HeroHint.dispose()
            }

            var fadeInAnimationPart = 0.2f
            var fadeOutAnimationPart = 0.4f

            var alpha = 1f
            if (progress < fadeInAnimationPart) {
                // Fade-in over the first 20%: at progress 0.1, localProgress is (0.2 - 0.1) / 0.2
                // = 0.5, so alpha is 0.5. Between 0.2 and 0.4, alpha stays at 1.
                var localProgress = (fadeInAnimationPart - progress) / fadeInAnimationPart
                alpha = 1 - localProgress
            }
            else if (progress > fadeOutAnimationPart) {
                if (!finishedShowing) {
                    finishedShowing = true
                    onFadeOut.dispatch(null)
                }
                // Fade-out over the last 60%: at progress 0.7, localProgress is (0.7 - 0.4) / 0.6
                // = 0.5, so alpha is 0.5.
                val localProgress = (progress - fadeOutAnimationPart) / (1f - fadeOutAnimationPart)
                alpha -= localProgress
            }
            alpha = Math.max(0f, Math.min(1f, alpha))
            view.setAlpha(this@HeroHint.alpha * alpha)
            // Example: with startScale 1, endScale 2 and progress 0.5, the scale is 1.5 * 0.35 =
            // 0.525.
            var xScale = (startScale + (endScale - startScale) * progress) * 0.35f
            view.setX(positionX)
            view.setY(positionY)
            view.setScaleX(xScale)
            view.setScaleY(xScale)
        }
    }

    /**
     * Pivot X is always the horizontal middle. An anchor other than center, top or bottom leaves
     * pivot Y as it was.
     */
    fun start() {
        finishedShowing = false
        val textField = view
        baseWidth = textField.width
        baseHeight = view.height
        view.setColor(color)
        view.setAlpha(alpha)
        view.setPivotX(view.width / 2)
        when (anchor) {
            anchorCenter -> view.setPivotY(view.height / 2f)
            anchorTop -> view.setPivotY(0f)
            anchorBottom -> view.setPivotY(view.height.toFloat())

        }
        // The listener is attached before startTime is set, but ticks only start after
        // ticker.start() below.
        ticker.onTick.addListener(tickListener)
        startTime = System.currentTimeMillis()
        lastTickTime = startTime

        ticker.start()
    }

    fun setColor(color: Int) {
        this.color = color
    }

    fun setEndScale(endScale: Float) {
        this.endScale = endScale
    }

    fun setDuration(duration: Long) {
        this.duration = duration
    }

    fun setStartScale(startScale: Float) {
        this.startScale = startScale
    }

    fun setAnchor(anchor: Int) {
        this.anchor = anchor
    }

    /**
     * Removing the listener and stopping the ticker ends all further ticks. onRemoved fires after
     * the view has left the container.
     */
    private fun dispose() {
        ticker.onTick.removeListener(tickListener)
        ticker.stop()

        val view = view
        if (!view.isDisposed()) {
            container.removeChild(view)
        }

        onRemoved.dispatch(null)
    }

    companion object {
        /**
         * Only anchorTop can be read from outside; center is reached through defaultAnchor(), and
         * bottom is private.
         */
        private var anchorCenter = 0
        var anchorTop = 1
            private set
        private var anchorBottom = 2

        /**
         * The anchor a hint starts with: its position is the text's centre.
         */
        fun defaultAnchor(): Int = anchorCenter
    }
}
