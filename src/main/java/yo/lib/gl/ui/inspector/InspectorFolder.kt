/*
 * Shows either a compact temperature face or a full inspector face, animates between them, and
 * turns presses into an action signal. setOpen picks the shown face and doLayout sizes and places
 * that face and the skin behind it. A morph runs in order: startManualMorph prepares the skin,
 * alpha and text transitions (it may borrow the full view's temperature text into this control),
 * then setMorphingPhase drives them, then finishManualMorph returns the text and settles the
 * faces. Touch input flows through handleMotion into the pressed state shown on the skin, and a
 * qualifying release dispatches onAction. The skin's dense look follows the HUD conflict selection
 * and is rechecked on layout and on each world transform update.
 */
package yo.lib.gl.ui.inspector

import settings.AppSettings
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.ui.PressableHighlight
import rs.lib.mp.gl.ui.SelectionState
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Point2
import transition.AlphaTransition
import transition.RectangleTransition
import transition.TemperatureTransition
import yo.lib.gl.ui.TemperatureIndicator
import kotlin.math.max
import kotlin.math.min

/**
 * Component with 2 faces:
 * 1) mini - only temperature,
 * 2) full - the inspector.
 */
class InspectorFolder(
    val fullView: Inspector,
    private val miniView: TemperatureIndicator,
) : UiControl() {

    /**
     * Dispatched with null from onTouchEnd when a press that began here ends over the current
     * face.
     */
    val onAction = Signal<Any?>()

    /**
     * Dispatched with null by setOpen, only after the open state really changes.
     */
    private val onOpenStateChange = Signal<Any?>()
    private var isOpen = false

    private var isPressed = false
    /**
     * True only while doLayout runs, so resize events caused by layout itself do not invalidate
     * the control again.
     */
    private var isLayingOut = false
    /**
     * Gap kept from the right edge, and on compact screens from both edges of the open face.
     */
    private var stageHorizontalGap = 0
    /**
     * The face currently shown. It is assigned in doStageAdded and replaced in setOpen, so it is
     * unset before the control reaches the stage.
     */
    lateinit var view: UiControl
    /**
     * Must be assigned before doInit, which adds it as the bottom child and builds
     * skinRectangleTransition around it.
     */
    lateinit var skin: PressableHighlight
    private lateinit var skinRectangleTransition: RectangleTransition
    /**
     * Null when the current morph does not move the temperature text; onMorphFinish then skips
     * restoring the text.
     */
    private var temperatureTransition: TemperatureTransition? = null
    /**
     * Parent the full view's temperature text is taken from during a morph, so onMorphFinish can
     * put it back.
     */
    private var fullTxtParent: UiControl? = null

    private val fullAlphaTransition = AlphaTransition(fullView, "alpha").apply {
        setFrom(0f)
        setTo(1f)
    }
    private val miniAlphaTransition = AlphaTransition(miniView, "alpha").apply {
        setFrom(0f)
        setTo(1f)
    }

    /**
     * While STATE_MORPHING, doLayout leaves the positions of the face and the skin to the
     * transitions.
     */
    private var state = STATE_IDLE
    /**
     * Scratch point reused for every local-to-global-to-local conversion.
     */
    private val tempPoint = Point2()

    init {
        isInteractive = true
    }

    private val onResizeView: EventListener<Event2> = object : EventListener<Event2> {
        override fun onEvent(event: Event2) {
            if (isLayingOut) return
            invalidate()
        }
    }
    private val handleMotion: EventListener<InputEvent> = object : EventListener<InputEvent> {
        override fun onEvent(event: InputEvent) {
            if (event.isStart()) {
                onTouchBegan(event)
            } else if (event.isMove()) {
                onTouchMove(event)
            } else if (event.isUp()) {
                onTouchEnd(event)
            }
            // Marked as bubbling after handling, so the event also continues past this control.
            event.bubbles = true
        }
    }
    private var wasRotated = false
    private var hudReadConflict: SelectionState? = null
    private val onConflictChange: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            reflectHudConflict()
        }
    }

    private fun isInstantTemperatureMotion(): Boolean {
        // The text is animated only on page 0; on any later page the morph leaves it in place.
        return fullView.selectedPageIndex > 0
    }

    /**
     * Returns the temperature text to its original parent and settles the final face
     */
    private fun onMorphFinish() {
        // A non-null transition means the text was borrowed: it is reset to 0,0 inside its
        // original parent and the mini text is shown again.
        if (temperatureTransition != null) {
            val txt = checkNotNull(fullView.temperatureTxt)
            miniView.txt.isVisible = true
            txt.x = 0f
            txt.y = 0f
            val parent = checkNotNull(fullTxtParent)
            parent.addChild(txt)
            parent.invalidate()
            parent.validate()
        }
        // Restores the interactivity that startManualMorph turned off.
        fullView.isInteractive = true
        fullView.invalidate()
        fullView.validate()
        // The final face depends on isOpen rather than on the morph direction.
        if (isOpen) {
            fullView.alpha = 1f
            miniView.isVisible = false
        } else {
            miniView.alpha = 1f
            fullView.isVisible = false
        }
        state = STATE_IDLE
    }

    private fun onTouchBegan(e: InputEvent) {
        if (!e.consumed) setPressed(true)
    }

    private fun onTouchEnd(e: InputEvent) {
        // Needs a press that started here, a pointer still over the face, an unconsumed event, and
        // an event type other than 3.
        if (isPressed && isHit() && !e.consumed && e.getEventType() != 3) {
            onAction.dispatch(null)
        }
        setPressed(false)
    }

    private fun onTouchMove(e: InputEvent) {
        reflectPress()
    }

    private fun reflectHudConflict() {
        val conflict = hudReadConflict
        // y is element 5 of the world transform plus this control's height. For example 40 + 60 =
        // 100 against a conflict index of 80 makes the skin dense; an index of -1 or no conflict
        // never does.
        val y = if (conflict != null && conflict.index != -1) {
            _worldTransform[5] + height
        } else 0f
        val isFullInOpposition = conflict != null && conflict.index != -1 && y > conflict.index
        skin.setDense(isFullInOpposition)
    }

    private fun reflectPress() {
        val isOn = isPressed && isHit()
        skin.setPressed(isOn)
    }

    private fun startExpanding() {
        state = STATE_MORPHING
        // The full view is added once and stays a child for later morphs.
        if (fullView.parent !== this) addChild(fullView)
        fullView.isVisible = true
        var x: Int = stageHorizontalGap
        val w: Int

        // On larger screens the full view keeps its own width and is right-aligned. On compact
        // screens it spans the width minus both gaps, so a width of 400 with a gap of 10 gives x =
        // 10 and w = 380.
        if (!AppSettings.DeviceType.isCompactScreen()) {
            fullView.validate()
            w = fullView.width.toInt()
            x = (width - w - stageHorizontalGap).toInt()
        } else {
            w = (width.toInt() - stageHorizontalGap * 2)
            fullView.validate()
        }

        fullView.x = x.toFloat()
        fullView.width = w.toFloat()
        fullView.validate()

        val h = fullView.height.toInt()

        // The skin animates from its current rectangle to the full face's rectangle at y 0.
        skinRectangleTransition.setFrom(skin.x, skin.y, skin.width, skin.height)
        skinRectangleTransition.setTo(x.toFloat(), 0f, w.toFloat(), h.toFloat())

        val txt2 = miniView.txt
        // The full text's spot, converted into this control's coordinates, becomes the target. The
        // text is then reparented here and placed over the mini text, and it travels from there;
        // the mini text is hidden so only one copy shows.
        if (!isInstantTemperatureMotion()) {
            val txt1 = checkNotNull(fullView.temperatureTxt)
            tempPoint.x = 0f
            tempPoint.y = 0f
            txt1.localToGlobal(tempPoint, tempPoint)
            globalToLocal(tempPoint, tempPoint)
            val fromX = tempPoint.x
            val fromY = tempPoint.y
            fullTxtParent = txt1.parent as UiControl
            fullTxtParent!!.removeChild(txt1)
            this.addChild(txt1)
            tempPoint.x = 0f
            tempPoint.y = 0f
            txt2.localToGlobal(tempPoint, tempPoint)
            globalToLocal(tempPoint, tempPoint)
            txt1.x = tempPoint.x
            txt1.y = tempPoint.y
            // Created once around the first text object and then reused, with only its endpoints
            // reset.
            temperatureTransition = temperatureTransition ?: run { TemperatureTransition(txt1) }
            temperatureTransition!!.setFrom(txt1.x, txt1.y)
            temperatureTransition!!.setTo(fromX, fromY)

            txt2.isVisible = false
        } else {
            temperatureTransition = null
        }
        // The full face starts fully transparent and fades in through fullAlphaTransition.
        fullView.alpha = 0f

        invalidate()
    }

    private fun startShrinking() {
        state = STATE_MORPHING
        if (miniView.parent !== this) addChild(miniView)

        miniView.isVisible = true
        miniView.validate()
        // The mini face is right-aligned at the gap, in the same spot doLayout gives it when
        // closed.
        val x = (width - miniView.width - stageHorizontalGap).toInt()
        val w = miniView.width.toInt()
        val h = miniView.height.toInt()
        miniView.x = x.toFloat()
        miniView.y = 0f

        skinRectangleTransition.setFrom(skin.x, skin.y, skin.width, skin.height)
        skinRectangleTransition.setTo(x.toFloat(), 0f, w.toFloat(), h.toFloat())

        // Mirror of expanding: the text starts at its current spot inside the full face and moves
        // to the mini text's spot, with the mini text hidden.
        if (!isInstantTemperatureMotion()) {
            val txt1 = checkNotNull(fullView.temperatureTxt)
            val txt2 = miniView.txt
            txt2.isVisible = false
            tempPoint.x = 0f
            tempPoint.y = 0f
            txt1.localToGlobal(tempPoint, tempPoint)
            globalToLocal(tempPoint, tempPoint)
            txt1.x = tempPoint.x
            txt1.y = tempPoint.y
            fullTxtParent = txt1.parent as UiControl
            fullTxtParent!!.removeChild(txt1)
            this.addChild(txt1)
            tempPoint.x = 0f
            tempPoint.y = 0f
            txt2.localToGlobal(tempPoint, tempPoint)
            globalToLocal(tempPoint, tempPoint)

            temperatureTransition = temperatureTransition ?: run { TemperatureTransition(txt1) }

            temperatureTransition!!.setFrom(txt1.x, txt1.y)
            temperatureTransition!!.setTo(tempPoint.x, tempPoint.y)
        } else {
            temperatureTransition = null
        }
        // The full face stays visible at full alpha under the fading-in mini face until
        // onMorphFinish hides whichever face is not open.
        fullView.isVisible = true
        fullView.alpha = 1f
        miniView.alpha = 0f

        invalidate()
    }

    fun cancelPress() {
        setPressed(false)
    }

    override fun doDispose() {
        onMotion.removeListener(handleMotion)
        // Both faces are disposed, including the one not shown, unless already disposed.
        if(!fullView.isDisposed()) {
            fullView.dispose()
        }
        if(!miniView.isDisposed()) {
            miniView.dispose()
        }
    }

    override fun doInit() {
        // Index 0 keeps the skin drawn beneath whichever face is added later.
        addChildAt(skin, 0)
        skinRectangleTransition = RectangleTransition(skin)
        onMotion.addListener(handleMotion)
    }

    override fun doLayout() {
        var x: Int
        val w: Int
        isLayingOut = true

        if (isOpen) {
            x = stageHorizontalGap
            // Same open geometry as startExpanding, so an idle layout matches where a morph ends.
            if (!AppSettings.DeviceType.isCompactScreen()) {
                view.validate()
                w = view.width.toInt()
                x = (width - w - stageHorizontalGap).toInt()
            } else {
                w = (width.toInt() - stageHorizontalGap * 2)
                view.validate()
            }
            view.width = w.toFloat()
        } else {
            view.validate()
            x = (width - view.width - stageHorizontalGap).toInt()
            w = view.width.toInt()
        }

        val h = view.height.toInt()

        // Only in the idle state are the face and skin placed; during a morph just the height
        // below is updated.
        if (state == STATE_IDLE) {
            view.x = x.toFloat()
            view.y = 0f

            DisplayUtil.setPositionAndSize(skin, x, 0, w, h)
            skin.apply()
        }

        // The control's height follows the face while its width is left unchanged.
        setSizeInternal(width, h.toFloat(), false)

        isLayingOut = false
        wasRotated = false
        reflectHudConflict()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        view = if (isOpen) fullView else miniView
        addChild(view)
        view.onResize.addListener(onResizeView)
    }

    override fun doStageRemoved() {
        view.onResize.removeListener(onResizeView)
        if (view.parent === this) removeChild(view)
        super.doStageRemoved()
    }

    override fun dragged() {
        super.dragged()
        cancelPress()
    }

    fun finishManualMorph() {
        onMorphFinish()
    }

    override fun hitTest(x: Float, y: Float): Boolean {
        return view.hitTest(x - view.x, y - view.y)
    }

    fun isOpen(): Boolean {
        return isOpen
    }

    fun setHudReadConflict(conflict: SelectionState?) {
        // A repeated conflict is ignored; otherwise the listener moves from the old selection to
        // the new one.
        if (hudReadConflict == conflict) return
        hudReadConflict?.changed?.removeListener(onConflictChange)
        hudReadConflict = conflict
        if (hudReadConflict == null) return
        hudReadConflict?.changed?.addListener(onConflictChange)
        // Reflected only on stage, because it reads the skin and the world transform; otherwise
        // doLayout applies it later.
        if (stage != null) reflectHudConflict()
    }

    /**
     * Full view fades in during the last 1/16 of the phase, mini view fades out during the first 1/8.
     */
    fun setMorphingPhase(phase: Float) {
        // With h = 1/16, full phase is (phase - 15/16) * 16, which is 0 up to 0.9375 and 1 at
        // phase 1. Mini phase is (1/8 - phase) * 8 clamped to 0..1, so it is 1 at 0, 0.5 at 1/16
        // and 0 from 1/8 on.
        val h = 1 / 16F
        fullAlphaTransition.setPhase(max(0f, (phase - (1 - h)) / h))
        miniAlphaTransition.setPhase(min(1f, max(0f, (-phase + 2 * h) / (2 * h))))

        // When isOpen is true the skin and text transitions run backwards, so a phase of 0.25 sets
        // them at 0.75.
        skinRectangleTransition.setPhase(if (isOpen) 1f - phase else phase)
        temperatureTransition?.setPhase(if (isOpen) 1f - phase else phase)
    }

    fun setOpen(b: Boolean) {
        if (isOpen == b) return
        isOpen = b
        val view = if (isOpen) fullView else miniView
        // The old face stops reporting resizes and is hidden, and the new face is shown at full
        // alpha before taking over as view.
        if (this.view !== view) {
            this.view.onResize.removeListener(onResizeView)
            this.view.isVisible = false
            if (view.parent !== this) addChild(view)
            view.isVisible = true
            view.alpha = 1f
            this.view = view
            this.view.onResize.addListener(onResizeView)
        }
        invalidate()
        apply()
        onOpenStateChange.dispatch(null)
    }

    fun setPressed(b: Boolean) {
        if (isPressed == b) return
        isPressed = b
        reflectPress()
    }

    /**
     * A changed gap triggers a new layout; an unchanged one does nothing.
     */
    fun setStageHorizontalMargin(value: Int) {
        if (stageHorizontalGap == value) return
        stageHorizontalGap = value
        invalidate()
    }

    fun startManualMorph(isFull: Boolean) {
        // The full face ignores input until onMorphFinish turns it back on.
        fullView.isInteractive = false
        if (isFull)
            startExpanding() else startShrinking()
    }

    override fun updateWorldTransform() {
        super.updateWorldTransform()
        // Moving the control changes its world position, so the dense state is rechecked on every
        // transform update.
        reflectHudConflict()
    }

    fun markRotated() {
        // Cleared again at the end of the next doLayout.
        wasRotated = true
    }

    companion object {
        private const val STATE_IDLE = 1
        private const val STATE_MORPHING = 2
    }
}
