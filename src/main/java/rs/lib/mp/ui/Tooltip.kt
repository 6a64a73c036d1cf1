/*
 * A tooltip that shows a text label inside a TooltipSkin with a pointer, placed next to a target
 * rectangle and faded in and out by one alpha animator. On being added to the stage it builds the
 * label at stage density, optionally starts an idle timer, and listens to the target's visibility
 * and its own motion events. show() requests a fade-in. A motion up event or a timer tick records
 * closeReason and calls refreshVisibility, which fades the tooltip out or removes it. When a
 * fade-out ends at alpha 0, finish() removes it from its parent and dispatches onStateChange.
 */
package rs.lib.mp.ui

import app.animation.ObjectProperties.alphaProperty
import app.animation2.Animator
import app.animation2.AnimatorListenerAdapter
import app.animation2.PropertyAnimator
import app.landscape.core.FontStyle
import app.landscape.core.TextFieldFactory
import app.layout2.RowLayout
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsMotionEvent
import app.time.IdleTimer

class Tooltip : SkinnableContainer() {
    private lateinit var _tooltipSkin: TooltipSkin
    /**
     * Setting it also makes it the default skin; it is lateinit, so it must be set before
     * placeNear or setTooltipColor.
     */
    var tooltipSkin: TooltipSkin
        get() = _tooltipSkin
        set(value) {
            _tooltipSkin = value
            defaultSkin = value
        }

    private var tooltipContent: Label? = null
    /**
     * Must be set before the tooltip reaches the stage, because doStageAdded builds the label from
     * it.
     */
    lateinit var fontStyle: FontStyle
    /**
     * Before the label exists the text is only stored; doStageAdded copies it into the label.
     */
    var text: String? = null
        set(v) {
            field = v
            tooltipContent?.setCaption(v)
        }

    /**
     * TOP or BOTTOM; padding, offset and distance are multiplied by stage density where used:
     * label padding, minimum gap from stage edges, and extra gap to the target.
     */
    private var align: Int = BOTTOM
    private var padding = 8
    private var offset = 8
    private var distance = 2

    private val event = TooltipEvent()
    @JvmField
    var onStateChange = Signal<Any>()

    private val fadeDuration = 1000L
    /**
     * -1 means no auto-close timer is created.
     */
    private var delay = -1L
    private var fadeTween: PropertyAnimator? = null
    private var target: UiControl? = null
    private var showRequested = false
    @JvmField
    var closeReason: Int = 0
    private lateinit var targetRectangle: Rectangle
    private var timer: IdleTimer? = null

    init {
        // Starts hidden and transparent until show() fades it in.
        isVisible = false
        alpha = 0f
    }

    inner class TooltipEvent : Event2("RsTooltip") {
        val owner = this@Tooltip
    }

    private var isFinishing = false

    /**
     * doStageRemoved also calls finish, so the flag stops a nested call from removing and
     * dispatching twice.
     */
    private fun finish() {
        if(isFinishing) return
        isFinishing = true
        parent?.removeChild(this)
        onStateChange.dispatch(event)
        isFinishing = false
    }

    /**
     * A hide request on an invisible tooltip does nothing. One animator is created lazily and
     * reused; a running fade is cancelled before restarting. On an uncancelled end, visibility
     * follows the final alpha, and alpha 0 triggers finish.
     */
    private fun animateFade(isShow: Boolean) {
        if(!isVisible && !isShow) return
        fadeTween?.let { if(it.isRunning()) it.cancel() }
        val tween = fadeTween ?: alphaProperty(this@Tooltip).apply {
            setDuration(fadeDuration)
            fadeTween = this
            addListener(object: AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    if(animation.cancelled) return
                    super@Tooltip.isVisible = this@Tooltip.alpha != 0f
                    if(!this@Tooltip.isVisible) finish()
                }
            })
        }
        tween.setProgress(if(isShow) 1f else 0f)
        if(isShow) super.isVisible = true
        tween.start()
    }

    /**
     * A hidden target hides the tooltip at once without fading; otherwise it fades towards
     * showRequested, which is also false while the target is hidden.
     */
    private fun updateFade() {
        var isShow = showRequested
        if(target != null) {
            val t = target as UiControl
            isShow = isShow && t.isVisible
            if(!t.isVisible) {
                fadeTween?.let { if(it.isRunning()) it.cancel() }
                isVisible = false
                return
            }
        }
        animateFade(isShow)
    }

    override fun doInit() {
        super.doInit()
        isInteractive = true
    }

    override fun doStageAdded() {
        super.doStageAdded()

        // The label is built here because density comes from the stage. E.g. padding 8 and density
        // 2 give 16 on each side, and a max width of 300 limits the text to 268.
        val density = requireStage().uiManager.density
        val label = Label(TextFieldFactory.createDefault(fontStyle)).apply {
            (getLayout() as RowLayout).setPadding(this@Tooltip.padding * density)
            this@Tooltip.text?.let { setCaption(it) }
        }
        content = label

        if(!getMaxWidth().isNaN()) {
            label.getTxt().setMaxWidth(getMaxWidth() - padding * 2 * density)
        }
        tooltipContent = label

        // A timer exists only when setDelay was given something other than -1.
        if(delay != -1L) {
            timer = IdleTimer(delay, 1).apply {
                onTick.addListener(timerListener)
                start()
            }
        }

        // Covers a target set before stage add; setTarget registers for targets set later.
        target?.onVisibleChange?.addListener(visibleListener)

        onMotion.addListener(motionListener)
    }

    /**
     * Drops the animator with its listeners, so the next stage add creates a new one, then
     * finishes.
     */
    override fun doStageRemoved() {
        onMotion.removeListener(motionListener)
        timer?.onTick?.removeListener(timerListener)
        timer = null
        fadeTween?.let {
            it.cancel()
            it.clearListeners()
            fadeTween = null
        }
        super.doStageRemoved()
        target?.onVisibleChange?.removeListener(visibleListener)
        finish()
    }

    /**
     * Clearing the request makes updateFade fade out; a hidden target skips the fade and removes
     * the tooltip immediately.
     */
    fun refreshVisibility() {
        showRequested = false
        val t = target
        if(t == null || t.isVisible) updateFade() else finish()
    }

    fun show() {
        showRequested = true
        updateFade()
    }

    /**
     * Alpha follows visibility, so a direct show is fully opaque and a hide fully transparent.
     */
    override fun setVisible(value: Boolean) {
        super.setVisible(value)
        alpha = if(value) 1f else 0f
    }

    fun setAlign(v: Int) {
        if(align == v) return
        align = v
        invalidate()
    }

    fun setOffset(v: Int) {
        if(offset == v) return
        offset = v
        invalidate()
    }

    fun setTooltipColor(v: Int) {
        tooltipSkin.color = v
    }

    fun setTarget(v: UiControl?) {
        target = v
        // Off stage the listener is left for doStageAdded to register.
        if(stage != null && v != null) {
            v.onVisibleChange.addListener(visibleListener)
        }
    }

    /**
     * Centers horizontally on r and places the tooltip above or below it by pointer height plus
     * distance, then clamps within border of the stage edges. E.g. r.x 100, r.width 40, tooltip
     * width 80 gives x 80 and pointer x 120 - 80 = 40. Any other align throws.
     */
    fun placeNear(r: Rectangle) {
        targetRectangle = r
        val s = requireStage()
        val density = s.uiManager.density
        val border = (offset * density).toInt()

        // Validates first so width and height reflect the current content.
        validate()
        val cx = (r.x + r.width/2f - width/2f).toInt()
        val cy = when(align) {
            TOP -> (r.y - height).toInt() - (tooltipSkin.pointer.height + distance * density).toInt()
            BOTTOM -> (r.y + r.height).toInt() + (tooltipSkin.pointer.height + distance * density).toInt()
            else -> throw Error("Unexpected align=$align")
        }
        // keep on stage
        var x = cx
        if(x < border) x = border
        // The right clamp runs after the left one, so a tooltip wider than the stage ends up at
        // the right clamp.
        if(x > (s.width - width - border).toInt()) x = (s.width - width - border).toInt()
        var y = cy
        if(y < border) y = border
        if(y > (s.height - height - border).toInt()) y = (s.height - height - border).toInt()

        val tx = x.toFloat()
        this.x = tx
        this.y = y.toFloat()

        // The pointer stays aimed at the rectangle's center even when clamping shifted the
        // tooltip.
        tooltipSkin.setPointerX(targetRectangle.x + targetRectangle.width/2f - tx)
        tooltipSkin.setAlign(align)
    }

    fun setDelay(ms: Long) {
        delay = ms
    }

    private val motionListener = object : EventListener<RsMotionEvent> {
        override fun onEvent(e: RsMotionEvent) {
            // Only up events close the tooltip.
            if(e.isUp()) {
                closeReason = CLOSE_REASON_MOTION
                refreshVisibility()
            }
        }
    }

    private val timerListener = object : EventListener<Event2> {
        override fun onEvent(e: Event2) {
            closeReason = CLOSE_REASON_TIMER
            refreshVisibility()
        }
    }

    private val visibleListener = object : EventListener<Event2> {
        override fun onEvent(e: Event2) {
            updateFade()
        }
    }

    companion object {
        const val TOP = 1
        const val BOTTOM = 2

        // values of closeReason
        const val CLOSE_REASON_TIMER = 1
        const val CLOSE_REASON_MOTION = 2
    }

}
