/*
 * Draws a pressable background by tinting and fading one body object, taking alpha and colour from
 * explicit values, then uiManager style keys, then defaults. refresh and setPressed compute both
 * values through computeColor and computeAlpha, cancel a running tween if one is set and push the
 * result to body. While a highlight is on, a repeating timer instead drives animateHighlight,
 * which pulses body's alpha in the highlight colour. Style-key setters keep a count so that the
 * style-change listener, which calls refresh, is subscribed only while a key is in use and the
 * object is on stage. Stage add and removal re-subscribe that listener and start or stop the
 * timer.
 */
package rs.lib.mp.gl.ui

import app.animation2.PropertyAnimator
import app.core.Logger
import app.core.TimeUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.ValidatedBox
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Sprite
import app.time.IdleTimer
import kotlin.math.abs

class PressableHighlight(private val body: DisplayObject = Sprite()) : ValidatedBox(),
    Pressable {
    /**
     * Kept even off stage, so the refresh on stage entry shows it.
     */
    private var pressed = false
    private var dense = false
    /**
     * Last alpha passed to setTargetAlpha, so an equal value is skipped there.
     */
    private var targetAlpha = 0f
    private var alphaTween: PropertyAnimator? = null
    private var colorTween: PropertyAnimator? = null
    private var normalAlphaKey: String? = null
    private var normalColorKey: String? = null
    private var pressedAlphaKey: String? = null
    private var pressedColorKey: String? = null
    /**
     * Net count kept by updateStageListener: plus one for each non-null key assignment, minus one
     * for each null one.
     */
    private var highlightCount = 0
    private var appliedColor = 0
    private var appliedAlpha = 0f
    private var highlighting = false
    private var highlightTimer: IdleTimer? = null
    private var highlightStartTime = 0L
    private val duration = 250

    /**
     * -1 means no explicit pressed colour, so computeColor falls back to pressedColorKey.
     */
    private var pressedColor = -1
    /**
     * NaN means unset; computeAlpha reads this only while pressed.
     */
    private var normalAlpha = Float.NaN

    /**
     * -1 means unset; it is set through setColorOverride.
     */
    private var normalColor = -1
    /**
     * NaN means unset; used only while not pressed.
     */
    private var alphaOverride = Float.NaN
    /**
     * Last colour written by applyColor, used to skip repeats.
     */
    private var color = 0xffffff
    /**
     * Length of one full pulse cycle in animateHighlight.
     */
    private val highlightPeriodMs: Long = 3000

    private val redrawListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            refresh()
        }
    }
    private val highlightTickListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            animateHighlight()
        }
    }

    init {
        addChild(body)
    }

    /**
     * When pressed, the lookup order is the setNormalAlpha value, then the dense or pressed style
     * key, then 1; when not pressed, it is alphaOverride, then the dense or normal style key, then
     * 1. A NaN at any step passes on to the next one, and stage must be set.
     */
    private fun computeAlpha(): Float {
        val uiManager = checkNotNull(stage).uiManager
        var alpha: Float
        if (pressed) {
            alpha = normalAlpha
            if (!alpha.isNaN()) {
                return alpha
            }
            alpha = if (dense) {
                uiManager.getFloat("denseBackgroundAlpha")
            } else {
                uiManager.getFloat(pressedAlphaKey)
            }
            if (!alpha.isNaN()) {
                return alpha
            }
            return 1f
        }
        alpha = alphaOverride
        if (!alpha.isNaN()) {
            return alpha
        }
        alpha = if (dense) {
            uiManager.getFloat("denseBackgroundAlpha")
        } else {
            uiManager.getFloat(normalAlphaKey)
        }
        if (!alpha.isNaN()) {
            return alpha
        }
        return 1f
    }

    /**
     * Same fallback shape as computeAlpha with -1 as the unset marker: explicit colour, then style
     * key, then white 0xffffff. Dense mode does not change the colour.
     */
    private fun computeColor(): Int {
        val uiManager = checkNotNull(stage).uiManager
        if (pressed) {
            if (pressedColor != -1) {
                return pressedColor
            }
            val color = uiManager.getColor(pressedColorKey)
            if (color != -1) {
                return color
            }
            return 0xffffff
        }
        if (normalColor != -1) {
            return normalColor
        }
        val color = uiManager.getColor(normalColorKey)
        if (color != -1) {
            return color
        }
        return 0xffffff
    }

    private fun setTargetAlpha(alpha: Float) {
        if (targetAlpha == alpha) {
            return
        }
        targetAlpha = alpha
        body.alpha = targetAlpha
    }

    /**
     * The phase repeats every highlightPeriodMs and is measured from highlightStartTime. Alpha is
     * 0.2 + 0.7 * value, so it runs from 0.2 to 0.9.
     */
    private fun animateHighlight() {
        val hlColor = checkNotNull(stage).uiManager.getColor("highlightColor")
        val t = (TimeUtils.currentTimeMillis() - highlightStartTime) % highlightPeriodMs
        val normalizedT = t / highlightPeriodMs.toFloat()
        val tri = 0.3f
        val tri2 = tri / 2
        var value: Float
        // Outside the band of width 0.3 centred on each cycle boundary, the pulse holds full
        // strength at alpha 0.9.
        if (normalizedT > tri2 && normalizedT < 1 - tri2) {
            value = 1f
        } else {
            // The shift by tri2 maps that band onto 0 to 0.3, and value falls from 1 to 0 and
            // rises back to 1 across it. For example, normalizedT 0.925 gives modT 0.075, value |2
            // * (0.25 - 0.5)| = 0.5 and alpha 0.55, while normalizedT 0 gives value 0 and alpha
            // 0.2.
            val modT = (normalizedT + tri2) % 1
            value = modT / tri - 0.5f
            value *= 2f
            value = abs(value)
        }
        val alpha = .2f + .7f * value
        body.alpha = alpha
        body.color = hlColor
    }

    /**
     * The count changes before the stage check, so it stays right off stage. Subscribing happens
     * only on the step from 0 to 1 and removal only on the step from 1 to 0, and doStageAdded
     * subscribes later when the count is nonzero.
     */
    private fun updateStageListener(key: String?) {
        highlightCount += if (key == null) -1 else 1
        val stage = stage ?: return
        val uiManager = stage.uiManager
        if (highlightCount == 1) {
            uiManager.styleSignal.addListener(redrawListener)
        } else if (highlightCount == 0) {
            uiManager.styleSignal.removeListener(redrawListener)
        }
    }

    /**
     * Drops the timer so no tick reaches animateHighlight after disposal.
     */
    override fun doDispose() {
        highlighting = false
        highlightTimer?.stop()
        highlightTimer = null
        super.doDispose()
    }

    override fun doLayout() {
        DisplayUtil.setSizeOf(body, width, height)
        // a horizontally mirrored body is shifted by its own width
        if (body.scale == -1f) {
            body.x = DisplayUtil.getWidthOf(body)
        }
    }

    /**
     * Restarting the pulse resets its start time, so the cycle begins again at its dim point of
     * alpha 0.2.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        val stage = checkNotNull(stage)
        val uiManager = stage.uiManager
        if (highlightCount != 0) {
            uiManager.styleSignal.addListener(redrawListener)
        }
        if (highlighting) {
            checkNotNull(highlightTimer).start()
            highlightStartTime = TimeUtils.currentTimeMillis()
        }
        refresh()
    }

    /**
     * Runs before super.doStageRemoved and needs stage non-null to reach uiManager.
     */
    override fun doStageRemoved() {
        val stage = checkNotNull(stage)
        val uiManager = stage.uiManager
        if (highlightCount != 0) {
            uiManager.styleSignal.removeListener(redrawListener)
        }
        if (highlighting) {
            checkNotNull(highlightTimer).stop()
        }
        super.doStageRemoved()
    }

    fun getAlphaOverride(): Float {
        return alphaOverride
    }

    fun isHighlighting(): Boolean {
        return highlighting
    }

    /**
     * An equal key returns before updateStageListener, so repeats don't change the count; the same
     * holds for the other key setters.
     */
    fun setNormalAlphaKey(key: String?) {
        if (normalAlphaKey == key) {
            return
        }
        normalAlphaKey = key
        updateStageListener(key)
    }

    fun setNormalColorKey(key: String?) {
        if (normalColorKey == key) {
            return
        }
        normalColorKey = key
        updateStageListener(key)
    }

    fun setAlphaOverride(value: Float) {
        alphaOverride = value
    }

    fun setColorOverride(value: Int) {
        normalColor = value
    }

    /**
     * Only this setter refreshes at once. setAlphaOverride, setColorOverride, setNormalAlpha and
     * setPressedColor take effect on the next refresh or setPressed.
     */
    fun setDense(value: Boolean) {
        if (dense == value) {
            return
        }
        dense = value
        refresh()
    }

    fun setNormalAlpha(value: Float) {
        normalAlpha = value
    }

    fun setPressedAlphaKey(key: String?) {
        if (pressedAlphaKey == key) {
            return
        }
        pressedAlphaKey = key
        updateStageListener(key)
    }

    fun setPressedColor(value: Int) {
        pressedColor = value
    }

    fun setPressedColorKey(key: String?) {
        if (pressedColorKey == key) {
            return
        }
        pressedColorKey = key
        updateStageListener(key)
    }

    /**
     * Does nothing when TimeUtils.getWorkerThread returns null or when the colour is unchanged
     * since the last write.
     */
    fun applyColor(value: Int) {
        if (TimeUtils.getWorkerThread() == null) {
            return
        }
        if (color == value) {
            return
        }
        color =value
        body.color = color
    }

    /**
     * The timer is created once, subscribed once and kept after stopHighlight for reuse. Off stage
     * the highlight is only marked, and doStageAdded starts the timer.
     */
    fun startHighlight() {
        if (highlighting) {
            Logger.severe("already highlighting")
            return
        }
        highlighting = true
        var timer = highlightTimer
        if (timer == null) {
            timer = IdleTimer(16)
            timer.tickSignal.addListener(highlightTickListener)
            highlightTimer = timer
        }
        if (stage != null) {
            timer.start()
        }
        highlightStartTime = TimeUtils.currentTimeMillis()
        refresh()
    }

    /**
     * The following refresh drops the pulse and restores the computed alpha and colour.
     */
    fun stopHighlight() {
        if (!highlighting) {
            Logger.severe("Not highlighting yet")
            return
        }
        highlighting = false
        checkNotNull(highlightTimer).stop()
        refresh()
    }

    /**
     * body.alpha and body.color are written directly before setTargetAlpha and applyColor. Those
     * two return early when their cached value is unchanged, which after a highlight would leave
     * the pulse alpha or colour on body.
     */
    fun refresh() {
        if (stage == null) {
            return
        }
        val newColor = computeColor()
        val newAlpha = computeAlpha()
        appliedColor = newColor
        appliedAlpha = newAlpha
        if (highlighting) {
            animateHighlight()
            return
        }
        var tween = alphaTween
        if (tween != null && tween.isRunning()) {
            tween.cancel()
        }
        tween = colorTween
        if (tween != null && tween.isRunning()) {
            tween.cancel()
        }
        body.alpha = newAlpha
        body.color = newColor
        setTargetAlpha(newAlpha)
        applyColor(newColor)
    }

    /**
     * Records the state even off stage. Unlike refresh, it writes body only through setTargetAlpha
     * and applyColor and does not check highlighting.
     */
    override fun setPressed(value: Boolean) {
        if (pressed == value) {
            return
        }
        pressed = value
        if (stage == null) {
            return
        }
        val newColor = computeColor()
        val newAlpha = computeAlpha()
        appliedColor = newColor
        appliedAlpha = newAlpha
        var tween = alphaTween
        if (tween != null && tween.isRunning()) {
            tween.cancel()
        }
        tween = colorTween
        if (tween != null && tween.isRunning()) {
            tween.cancel()
        }
        setTargetAlpha(newAlpha)
        applyColor(newColor)
    }
}
