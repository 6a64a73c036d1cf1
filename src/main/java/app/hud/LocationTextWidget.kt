/*
 * Shows the current location's name as a tappable, focusable row, with an arrow icon when the
 * location is geo-based and an optional search icon. The row dispatches `actionListeners` when a
 * press is released inside its bounds or when a key action arrives. While on stage it subscribes
 * to colour-scheme changes, motion events and location changes. Each of these feeds `update` or
 * `updateColor`, which rebuild the text, icon visibility and tint. `setColorKey` and `setAlphaKey`
 * must be called before the widget reaches the stage, because the first `update` runs from
 * `doAfterChildrenAdded` and needs both keys unless the widget is focused.
 */
package app.hud

import app.animation.ObjectProperties
import app.animation2.ObjectAnimator
import app.debug2.Localizer
import app.holder.DeferredQueue
import app.landscape.core.TextField
import app.landscape.core.TextFieldFactory
import app.layout2.RowLayout
import app.prompt.Log2
import app.startup.AppWindow
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.ui.SkinnableContainer
import yo.lib.mp.gl.core.CoreStage

/**
 * The content container comes from the companion's `createContent` because it has to exist before
 * the superclass constructor runs, ahead of this class's `init`.
 */
class LocationTextWidget(win: AppWindow) :
    SkinnableContainer(createContent()) {

    private val window: AppWindow = win
    private val text: TextField
    private val arrow: Bitmap2
    private var searchIcon: Bitmap2? = null
    private var alphaKey: String? = null
    private var colorKey: String? = null
    private var highlighted = false
    /**
     * Listeners are dispatched by `action`, which runs on a tap released inside the bounds or on a
     * key action.
     */
    public var actionListeners: DeferredQueue<Event2> = DeferredQueue()

    /**
     * NaN means no y has been requested yet, so the first `setCurrentY` places the widget directly
     * instead of sliding it from an unset position.
     */
    private var currentY = java.lang.Float.NaN

    /**
     * Built on the first use of `animator`, so only widgets that are ever moved through
     * `setCurrentY` create a y animator (250 ms).
     */
    private val animatorLazy = lazy {
        val result = ObjectProperties.yProperty(this)
        result.setDuration(250)
        result
    }

    init {
        setInteractive(true)
        isFocusable = true

        val uiAtlas = CoreStage.getInstance().uiAtlas
        val uiManager = win.glView.stage.uiManager
        val scale = uiManager.getScale()

        // `content` is the `LayoutContainer` made by `createContent`, which is what makes both
        // casts below hold.
        val content = checkNotNull(content)
        val layout: RowLayout = (content as LayoutContainer).getLayout() as RowLayout
        layout.setSpacing(8 * scale)
        val hPadding = 16 * scale
        layout.setPaddingStart(hPadding)
        layout.setPaddingEnd(hPadding)

        arrow = Bitmap2(uiAtlas.findRegion("geo-location-arrow"))
        content.addChild(arrow)

        val textStyle = checkNotNull(checkNotNull(uiManager.getStyleRegistry()).mediumFontStyle)
        text = TextFieldFactory.createDefault(textStyle)
        // A placeholder until the first `update` replaces it with the city name or the search
        // prompt.
        text.text = "?"
        text.setMaxWidth(325 * scale)
        invalidateAll()
        content.addChild(text)

        // When this condition is false, `searchIcon` stays null and every later `?.` call on it is
        // skipped.
        if (win.orientation != 2 && win.landscapeMode == 0) {
            searchIcon = Bitmap2(uiAtlas.findRegion("search"))
            content.addChild(searchIcon!!)
        }
    }

    private val onLocationChange = EventListener { _: Event2 -> update() }

    private val onUiEvent = EventListener<Any?> { updateColor() }

    /**
     * A start marks the widget pressed, a move keeps `isPressed` in step with the hit test, and an
     * up releases it. Nothing happens while the widget is not interactive.
     */
    private val onMotion = EventListener<RsMotionEvent> { e: RsMotionEvent ->
        if (!isInteractive()) return@EventListener
        if (e.isStart()) press()
        else if (e.isMove()) updatePressed()
        else if (e.isUp()) release()
    }

    /**
     * Any highlight is cleared before the listeners run, so they see the widget in its normal
     * state.
     */
    private fun action() {
        if (highlighted) removeHighlight()
        actionListeners.dispatch()
    }

    /**
     * Called only when highlighted; otherwise it logs a warning and changes nothing.
     */
    private fun removeHighlight() {
        if (!highlighted) {
            Log2.warn("Not in highlight state")
            return
        }
        highlighted = false
        (defaultSkin as AlphaSkin).stopHighlight()
        update()
    }

    private val animator: ObjectAnimator by animatorLazy

    private fun press() {
        isPressed = true
    }

    private fun release() {
        isPressed = false
        // Lifting outside the bounds cancels the press without firing the action.
        if (!isHit()) return
        action()
    }

    private fun updatePressed() {
        isPressed = isHit()
    }

    /**
     * The name falls back to "?" when no city info resolves. A stub location on an interactive
     * widget shows the search prompt instead. The layout is invalidated and applied again because
     * the text width may have changed.
     */
    private fun update() {
        val model = window.glModel
        val location = model.location
        val city = location.resolveCityInfo()
        var nameText = "?"

        city?.let { nameText = it.getName() }

        if (location.isStubLocation && isInteractive()) nameText = Localizer.translate("Tap to search for a location")
        text.text = nameText

        arrow.setVisible(location.isGeoLocation)
        searchIcon?.setVisible(isInteractive())

        updateColor()

        checkNotNull(content).invalidate()
        invalidateAll()
        apply()
    }

    /**
     * A focused widget uses a fixed colour at full opacity. Otherwise colour and alpha come from
     * the UI scheme through the two keys. Both keys must be set in that case, and a stage must be
     * attached.
     */
    private fun updateColor() {
        val uiManager = checkNotNull(stage).uiManager
        val color = if (isFocused) 0xFFFFFF else uiManager.getColor(checkNotNull(colorKey))
        val alpha = if (isFocused) 1f else uiManager.getAlpha(checkNotNull(alphaKey))

        text.setColor(color)
        text.setAlpha(alpha)
        arrow.setColor(color)
        arrow.setAlpha(alpha)
        searchIcon?.setColor(color)
        searchIcon?.setAlpha(alpha)
    }

    /**
     * `update` reaches `updateColor`, which needs the stage's UI manager, so a missing stage fails
     * here straight away.
     */
    override fun doAfterChildrenAdded() {
        if (getStage() == null) {
            throw IllegalStateException("stage is null")
        }
        update()
    }

    override fun doKeyAction(e: KeyEvent) {
        action()
        e.consumed = true
    }

    /**
     * Matching presses detach the current focus source and are consumed so they go no further.
     */
    override fun doKeyEvent(e: KeyEvent) {
        // action 0, key code 21, no meta keys
        if (e.action == 0 && e.keyCode == 21 && e.modifiers == 0) {
            checkNotNull(checkNotNull(stage).uiManager.focusSource).detach()
            e.consumed = true
        }
    }

    /**
     * Off stage the refresh is skipped, since `updateColor` needs a stage. `doAfterChildrenAdded`
     * refreshes the widget once it is attached.
     */
    override fun doSetInteractive(value: Boolean) {
        if (getStage() == null) return
        update()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        checkNotNull(stage).uiManager.schemeChange.add(onUiEvent)
        getOnMotion().add(onMotion)
        window.glModel.location.onChange.add(onLocationChange)
    }

    /**
     * Removes exactly the three listeners added in `doStageAdded`, so a detached widget no longer
     * reacts to scheme, motion or location changes.
     */
    override fun doStageRemoved() {
        super.doStageRemoved()
        checkNotNull(stage).uiManager.schemeChange.remove(onUiEvent)
        getOnMotion().remove(onMotion)
        window.glModel.location.onChange.remove(onLocationChange)
    }

    /**
     * The highlight lasts until the next `action`, which calls `removeHighlight`.
     */
    public fun applyHighlight() {
        highlighted = true
        val skin = defaultSkin as AlphaSkin
        skin.startHighlight()
        update()
    }

    public fun getTxt(): TextField = text

    /**
     * Focus recolours the widget at once.
     */
    public override var isFocused: Boolean
        get() = super.isFocused
        set(value) {
            super.isFocused = value
            updateColor()
        }

    /**
     * Changing a key does not recolour the widget; the new key takes effect on the next
     * `updateColor`.
     */
    public fun setAlphaKey(key: String?) {
        if (alphaKey == key) return
        alphaKey = key
    }

    public fun setColorKey(key: String?) {
        if (colorKey == key) return
        colorKey = key
    }

    /**
     * A repeated y returns at once. The first call snaps to y and then animates to the same value.
     * A later call, for example from 100 to 40, cancels any running animation and slides from the
     * current position to 40 over 250 ms.
     */
    public fun setCurrentY(y: Float) {
        if (currentY == y) return

        if (currentY.isNaN()) setY(y)
        currentY = y
        animator.setFloatValues(y)
        if (animator.isRunning()) animator.cancel()
        animator.start()
    }

    companion object {
        private fun createContent(): rs.lib.mp.ui.LayoutContainer {
            val layout = RowLayout()
            layout.setCrossAlignment(2)
            return rs.lib.mp.ui.LayoutContainer(layout)

        }
    }
}
