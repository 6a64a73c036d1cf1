/*
 * Button2 is a UI control that turns motion and key events into an onAction signal, tracks a
 * pressed state, and draws a skin with an optional icon and text label. A touch start sets state 2
 * and a touch up restores state 1; onAction fires only when the release is a hit and not a cancel.
 * Each state change flags the skin for reselection and invalidates, and doLayout then picks the
 * skin, rebuilds the icon when setIcon was called, sizes from content and places icon and label by
 * alignment and RTL. Colors and alphas come from style names looked up on the stage's uiManager,
 * and a SelectionState can switch an AlphaSkin to dense mode from the button's world y.
 */
package rs.lib.mp.gl.ui

import app.debug2.Localizer
import app.landscape.core.FontStyle
import app.landscape.core.TextField
import app.landscape.core.TextFieldFactory
import kotlin.math.max
import kotlin.math.PI
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.RsKeyEvent

/**
 * Actionable button.<br></br>
 * Styles:<br></br>
 * alphaStyle<br></br>
 * colorStyle<br></br>
 */
open class Button2 : UiControl() {
    /**
     * Dispatched with null when a hit touch is released or a key action arrives.
     */
    @JvmField
    val onAction = Signal<Event2>()
    /**
     * Dispatched with null only when setState actually changes the state.
     */
    @JvmField
    val onStateChange = Signal<Event2>()
    @JvmField
    var hitEnabled: Boolean = false
    private var paddingBottom: Float = 0f
    private var alphaStyle: String? = null
    private var colorStyle: String? = null
    /**
     * Non-null style setter calls add one and null ones subtract one; the style-signal listener is
     * added when the count reaches 1 and removed when it reaches 0.
     */
    private var hudRefCount = 0
    private var hudReadConflict: SelectionState? = null
    /**
     * When the button is disabled, motion events are neither consumed nor handled, but their
     * bubbles flag is still set.
     */
    private val motionListener: EventListener<RsMotionEvent> = object : EventListener<RsMotionEvent> {
        override fun onEvent(event: RsMotionEvent) {
            val e = event
            if (enabled) {
                if (e.isStart()) {
                    e.consumed = true
                    onTouchBegan(e)
                } else if (e.isMove()) {
                    // A move does not change state; it only reapplies the pressed look, so the
                    // skin appears released while the pointer is outside the hit area and pressed
                    // again when it returns.
                    handlePress()
                } else if (e.isUp()) {
                    e.consumed = true
                    onTouchEnd(e)
                }
            }
            // This runs after the handlers, so it overrides the bubbles = true they may set; the
            // event's final bubbles value is always hitEnabled.
            e.bubbles = hitEnabled
        }
    }
    private val colorListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            updateColor()
        }
    }
    private val hudConflictListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            reflectHudConflict()
        }
    }
    private var label: TextField? = null
    private var text: String? = null
    /**
     * 1 is the resting state and 2 is the pressed state entered on touch start.
     */
    private var state: Int = 1
    /**
     * In doLayout, 0 puts the icon at the start padding with the label after it, 1 centres the
     * icon, and 2 puts the icon after the label.
     */
    private var alignment: Int = 1
    /**
     * -1 means no explicit tint, so colorStyle may supply the icon color.
     */
    private var tintColor: Int = -1
    /**
     * NaN means no explicit alpha, so alphaStyle may supply it.
     */
    private var alphaOverride = Float.NaN
    private var enabled: Boolean = true
    var defaultSkin: DisplayObject? = null
        set(value) {
            if (field === value) {
                return
            }
            field = value
            this.skinInvalid = true
            invalidate()
        }
    private var pressedSkin: DisplayObject? = null
    private var currentSkin: DisplayObject? = null
    private var focusedSkin: DisplayObject? = null
    private var rotateWhenPressed: Boolean = false
    lateinit var fontStyle: FontStyle
    private var icon: Bitmap2? = null
    private var iconDisplay: Bitmap2? = null
    private var iconContainer: DisplayObjectContainer? = null
    private var gap = 0f
    private var paddingLeft = 0f
    private var paddingTop = 0f
    private var paddingRight = 0f
    private var skinInvalid: Boolean = false
    private var iconChanged: Boolean = false

    init {
        isInteractive = true
    }

    /**
     * Rebuilds the icon display from icon: it removes the old bitmap and adds the new one to a
     * container that is created once and then kept. The checkNotNull holds because a previous
     * iconDisplay only exists after the container was made.
     */
    private fun applyLabelStyle() {
        this.iconChanged = false
        val iconDisplay = this.icon
        val old = this.iconDisplay
        if (old != null) {
            checkNotNull(iconContainer).removeChild(old)
        }
        this.iconDisplay = iconDisplay
        if (iconDisplay != null) {
            var container = this.iconContainer
            if (container == null) {
                container = DisplayObjectContainer()
                addChild(container)
                this.iconContainer = container
            }
            container.addChild(iconDisplay)
            applyIconStyle()
        }
    }

    /**
     * An explicit tint or alpha wins over the style value, and focus overrides both with opaque
     * white. For example, tint -1 with style color 0x336699 gives 0x336699, or 0xFFFFFF while
     * focused. The color goes to the container and the alpha to the bitmap.
     */
    private fun applyIconStyle() {
        val display = iconDisplay ?: return
        val stage = stage ?: return
        val uiManager = stage.uiManager
        var color = tintColor
        var alpha = alphaOverride
        val styleColor = colorStyle
        if (styleColor != null) {
            val styleColorValue = uiManager.getColor(styleColor)
            if (tintColor == -1 && styleColorValue != -1) {
                color = styleColorValue
            }
        }
        val styleAlpha = alphaStyle
        if (styleAlpha != null) {
            val styleAlphaValue = uiManager.getAlpha(styleAlpha)
            if (alphaOverride.isNaN() && !styleAlphaValue.isNaN()) {
                alpha = styleAlphaValue
            }
        }
        if (isFocused) {
            color = 0xFFFFFF
            alpha = 1f
        }
        // With color still -1, the container keeps its current color.
        if (color != -1) {
            checkNotNull(iconContainer).setColorLight(color)
        }
        if (!alpha.isNaN()) {
            display.alpha = alpha
        }
    }

    /**
     * The label takes color and alpha only from the styles; there is no tint or alpha override as
     * for the icon.
     */
    private fun applyLabelColor() {
        val ref = label ?: return
        val stage = stage ?: return
        val uiManager = stage.uiManager
        var color = uiManager.getColor(colorStyle)
        var alpha = uiManager.getAlpha(alphaStyle)
        if (isFocused) {
            color = 0xFFFFFF
            alpha = 1f
        }
        if (color != -1) {
            ref.color = color
        }
        if (!alpha.isNaN()) {
            ref.alpha = alpha
        }
    }

    private fun updateHudListener(value: String?) {
        if (value == null) {
            hudRefCount--
        } else {
            hudRefCount++
        }
        // Off stage only the count changes; doStageAdded adds the listener later if the count is
        // non-zero.
        val stage = stage ?: return
        val uiManager = stage.uiManager
        if (hudRefCount == 1 && value != null) {
            uiManager.styleSignal.addListener(colorListener)
        } else if (hudRefCount == 0) {
            uiManager.styleSignal.removeListener(colorListener)
        }
    }

    /**
     * Called on drag so that a press turning into a drag never fires onAction.
     */
    private fun cancelPress() {
        if (state == 2) {
            setState(1)
        }
    }

    /**
     * Only an axis without an explicit size is measured. The width is icon plus gap plus label
     * plus horizontal padding; for example 24 + 4 + 60 + 16 gives 104. The height is the taller
     * of icon and label plus vertical padding.
     */
    private fun updateSizeFromContent(): Boolean {
        val widthNaN = explicitWidth.isNaN()
        val heightNaN = explicitHeight.isNaN()
        // Both sizes are explicit, so nothing is measured and false is returned.
        if (!widthNaN && !heightNaN) {
            return false
        }
        var contentWidth = 0f
        var contentHeight = 0f
        val iconImage = iconDisplay
        if (iconImage != null) {
            if (widthNaN) {
                // The gap is counted only when there is an icon.
                contentWidth += (iconImage.width + gap)
            }
            if (heightNaN) {
                contentHeight = iconImage.height.toFloat()
            }
        }
        val labelRef = label
        if (labelRef != null) {
            if (widthNaN) {
                contentWidth += labelRef.width
            }
            if (heightNaN) {
                contentHeight = max(contentHeight, labelRef.height.toFloat())
            }
        }
        val horizontalPadding = paddingLeft + paddingRight
        val verticalPadding = paddingTop + paddingBottom
        // doLayout ignores this result.
        return setSizeInternal(contentWidth + horizontalPadding, contentHeight + verticalPadding, false)
    }

    private fun handlePress() {
        reflectPress()
    }

    private fun onTouchBegan(event: RsMotionEvent) {
        setState(2)
        event.bubbles = true
    }

    /**
     * An up without a matching press in this button bubbles on and does nothing else.
     */
    private fun onTouchEnd(event: RsMotionEvent) {
        if (state != 2) {
            event.bubbles = true
            return
        }
        setState(1)
        // 3 is the cancel event type
        if (event.getEventType() == 3) {
            return
        }
        // isHit tells whether the release lands on the button; a release outside returns to state
        // 1 without an action.
        if (isHit) {
            // The subclass hook runs before the onAction listeners.
            onButtonHook()
            onAction.dispatch(null)
        }
    }

    protected open fun onButtonHook() {
        // override in subclass to hook button programmatically
    }

    /**
     * The conflict test depends on world y, so it is redone each time the world transform is
     * recomputed.
     */
    protected override fun updateWorldTransform() {
        super.updateWorldTransform()
        reflectHudConflict()
    }

    /**
     * Marks the AlphaSkin dense when the button's bottom edge in world y passes conflict.index.
     * For example, y 100 + height 40 = 140 > index 120 gives dense; index -1 always gives not
     * dense. Skins with an alpha override of 0 are left as they are.
     */
    private fun reflectHudConflict() {
        val conflict = hudReadConflict ?: return
        val skin = this.defaultSkin
        if (skin !is AlphaSkin) {
            return
        }
        val alphaOverride = skin.getAlphaOverride()
        if (alphaOverride == 0f) {
            return
        }
        val resolvedHeight = height
        // index 5 is the world transform's y translation
        val conflictY = _worldTransform[5]
        val belowConflict = conflict.index != -1 && (conflictY + resolvedHeight) > conflict.index
        skin.setDense(belowConflict)
    }

    private fun reflectPress() {
        val skin = this.currentSkin
        if (skin is IPressable) {
            // The skin looks pressed only while the state is 2 and the pointer is over the button.
            skin.setPressed(this.state == 2 && isHit)
        }
    }

    private fun setState(newState: Int) {
        if (state == newState) {
            return
        }
        this.state = newState
        // The skin may change with the state, so doLayout has to reselect it.
        this.skinInvalid = true
        reflectPress()
        onStateChange.dispatch(null)
        invalidate()
    }

    private fun updateColor() {
        applyIconStyle()
        applyLabelColor()
    }

    /**
     * Priority is focused, then pressed (unless rotateWhenPressed), then default. A missing skin
     * falls back to the next one. The chosen skin goes in at index 0 so that it stays behind the
     * icon and label.
     */
    private fun updateSkin() {
        skinInvalid = false
        var nextSkin = this.defaultSkin
        // In rotate mode the default skin is kept while pressed and turned upside down in
        // doLayout.
        if (state == 2 && !rotateWhenPressed) {
            val pressed = this.pressedSkin
            if (pressed != null) {
                nextSkin = pressed
            }
        }
        if (isFocused) {
            val focused = this.focusedSkin
            if (focused != null) {
                nextSkin = focused
            }
        }
        if (this.currentSkin === nextSkin) {
            return
        }
        val current = this.currentSkin
        if (current != null) {
            removeChild(current)
        }
        this.currentSkin = nextSkin
        if (nextSkin != null) {
            addChildAt(nextSkin, 0)
        }
    }

    /**
     * Consumes the key and dispatches onAction directly without passing through the pressed state.
     */
    override fun doKeyAction(event: RsKeyEvent) {
        super.doKeyAction(event)
        event.consumed = true
        onAction.dispatch(null)
    }

    override fun doLayout() {
        val skin: DisplayObject?
        val nameLabel: TextField?
        var y: Float
        var x = 0f
        val iconImage: Bitmap2?
        if (isAllInvalid || skinInvalid) {
            updateSkin()
        }
        // The icon rebuild runs before measuring so that updateSizeFromContent sees the new
        // bitmap's size.
        if (iconChanged) {
            applyLabelStyle()
        }
        updateSizeFromContent()
        skin = this.currentSkin
        if (skin != null) {
            DisplayUtil.setSizeOf(skin, actualWidth, actualHeight)
            if (skin is AlphaSkin) {
                skin.apply()
            }
            // The skin is rotated by PI around its centre, with position and pivot both at the
            // floored half size, so it flips in place. For example, 104x40 gives pivot and
            // position (52, 20).
            if (rotateWhenPressed && state == 2) {
                skin.x = Math.floor(width.toDouble() / 2).toFloat()
                skin.y = Math.floor(height.toDouble() / 2).toFloat()
                skin.pivotX = Math.floor(width.toDouble() / 2).toFloat()
                skin.pivotY = Math.floor(height.toDouble() / 2).toFloat()
                skin.rotation = PI.toFloat()
            } else {
                skin.x = 0f
                skin.y = 0f
                skin.pivotX = 0f
                skin.pivotY = 0f
                skin.rotation = 0f
            }
        }
        nameLabel = this.label
        val isRtl = supportsRtl && Localizer.rightToLeft
        iconImage = iconDisplay
        if (iconImage != null) {
            if (alignment == 0) {
                x = paddingLeft
                if (isRtl) {
                    x = width - iconImage.width - paddingRight
                }
            } else if (alignment == 1) {
                x = width / 2 - iconImage.width / 2
            } else if (alignment == 2) {
                // Here the icon sits after the label, so this branch requires a label; with none,
                // checkNotNull throws.
                x = paddingLeft + checkNotNull(nameLabel).width + gap
            } else {
                x = 0f
            }
            y = height / 2 - iconImage.height / 2
            iconImage.x = Math.floor(x.toDouble()).toFloat()
            iconImage.y = Math.floor(y.toDouble()).toFloat()
        }
        if (nameLabel != null) {
            if (iconImage != null) {
                if (alignment == 0) {
                    // The label follows the icon, or precedes it under RTL.
                    x = iconImage.x + iconImage.width + gap
                    if (isRtl) {
                        x = iconImage.x - gap - nameLabel.width
                    }
                } else if (alignment == 2) {
                    x = paddingLeft
                }
            } else {
                x = paddingLeft
                if (alignment == 1) {
                    x = width / 2 - nameLabel.width / 2
                }
                if (alignment == 2) {
                    x = width - nameLabel.width
                }
            }
            // Centres the label in the padded height. For example, height 40, label 20 and
            // paddings 4 and 4 give 4 + (40 - 20 - 8) / 2 = 10.
            y = paddingTop + (actualHeight - nameLabel.height - paddingTop - paddingBottom) / 2
            nameLabel.x = Math.floor(x.toDouble()).toFloat()
            nameLabel.y = Math.floor(y.toDouble()).toFloat()
        }
    }

    /**
     * Re-adds the style and motion listeners removed in doStageRemoved, creates the label for text
     * set while off stage, and reapplies colors now that the uiManager can be reached.
     */
    override fun doStageAdded() {
        val uiManager = checkNotNull(stage).uiManager
        if (hudRefCount.compareTo(0) != 0) {
            uiManager.styleSignal.addListener(colorListener)
        }
        super.doStageAdded()
        val textValue = this.text
        if (textValue != null) {
            ensureLabel().text = textValue
        }
        onMotion.addListener(motionListener)
        updateColor()
    }

    override fun doStageRemoved() {
        val uiManager = checkNotNull(stage).uiManager
        if (hudRefCount.compareTo(0) != 0) {
            uiManager.styleSignal.removeListener(colorListener)
        }
        onMotion.removeListener(motionListener)
        super.doStageRemoved()
    }

    /**
     * A drag cancels a pending press before it can be released as an action.
     */
    override fun dragged() {
        super.dragged()
        cancelPress()
    }

    fun getState(): Int {
        return state
    }

    fun getIcon(): Bitmap2? {
        return icon
    }

    fun getLabel(): TextField? {
        return label
    }

    /**
     * Creates the label on first use with fontStyle, so fontStyle must be set before this or the
     * lateinit read throws. The label starts with the stored text, or an empty string.
     */
    fun ensureLabel(): TextField {
        var labelRef = label
        if (labelRef == null) {
            labelRef = TextFieldFactory.createDefault(fontStyle)
            addChild(labelRef)
            this.label = labelRef
            labelRef.text = text ?: ""
            applyLabelColor()
            invalidate()
        }
        return labelRef
    }

    /**
     * The new style is not applied at once; colors update on the next style signal, stage add or
     * focus change.
     */
    fun setAlphaStyle(value: String?) {
        if (alphaStyle == value) {
            return
        }
        this.alphaStyle = value
        updateHudListener(value)
    }

    fun setColorStyle(value: String?) {
        if (colorStyle == value) {
            return
        }
        this.colorStyle = value
        updateHudListener(value)
    }

    /**
     * This does not compare with the previous icon; every call marks the icon for a rebuild, and
     * doLayout performs it.
     */
    fun setIcon(value: Bitmap2?) {
        this.icon = value
        this.iconChanged = true
        invalidate()
    }

    fun setAlignment(value: Int) {
        if (alignment == value) {
            return
        }
        this.alignment = value
        invalidate()
    }

    /**
     * Applied to the icon immediately without a relayout, because the tint does not affect size.
     */
    fun setTintColor(color: Int) {
        if (tintColor == color) {
            return
        }
        this.tintColor = color
        applyIconStyle()
    }

    /**
     * The new label is given the current text, and the whole control is invalidated so that skin
     * and size are recomputed.
     */
    fun setLabel(value: TextField?) {
        val old = this.label
        if (old != null) {
            removeChild(old)
        }
        this.label = value
        val textValue = this.text
        if (textValue != null && value != null) {
            value.text = textValue
        }
        if (value != null) {
            addChild(value)
        }
        invalidateAll()
    }

    /**
     * A disabled button is not interactive, and its motion listener ignores events.
     */
    fun setEnabled(value: Boolean) {
        if (enabled == value) {
            return
        }
        this.enabled = value
        isInteractive = value
        invalidate()
    }

    override var isFocused: Boolean
        get() = super.isFocused
        set(focused) {
            // Icon and label colors depend on focus, so they are reapplied.
            super.isFocused = focused
            updateColor()
        }

    fun setFocusedSkin(value: DisplayObject?) {
        this.focusedSkin = value
        this.skinInvalid = true
        invalidate()
    }

    fun setGap(value: Float) {
        if (gap == value) {
            return
        }
        this.gap = value
        invalidate()
    }

    /**
     * Moves the change listener from the old SelectionState to the new one and evaluates the new
     * one at once.
     */
    fun setHudReadConflict(hud: SelectionState?) {
        val old = hudReadConflict
        if (old === hud) {
            return
        }
        if (old != null) {
            old.changed.removeListener(hudConflictListener)
        }
        hudReadConflict = hud
        if (hud == null) {
            return
        }
        hud.changed.addListener(hudConflictListener)
        reflectHudConflict()
    }

    fun setPaddingBottom(value: Float) {
        if (paddingBottom == value) {
            return
        }
        this.paddingBottom = value
        invalidate()
    }

    /**
     * Start maps to the right padding under RTL and to the left otherwise; setPaddingEnd does the
     * opposite.
     */
    fun setPaddingStart(value: Float) {
        if (supportsRtl && Localizer.rightToLeft) {
            setPaddingRight(value)
            return
        }
        setPaddingLeft(value)
    }

    fun setPaddingLeft(value: Float) {
        if (paddingLeft == value) {
            return
        }
        this.paddingLeft = value
        invalidate()
    }

    fun setPaddingRight(value: Float) {
        if (paddingRight == value) {
            return
        }
        this.paddingRight = value
        invalidate()
    }

    fun setPaddingEnd(value: Float) {
        if (supportsRtl && Localizer.rightToLeft) {
            setPaddingLeft(value)
            return
        }
        setPaddingRight(value)
    }

    fun setPaddingTop(value: Float) {
        if (paddingTop == value) {
            return
        }
        this.paddingTop = value
        invalidate()
    }

    /**
     * Compares by reference. Off stage, no label is created here; doStageAdded creates it from the
     * stored text.
     */
    fun setText(value: String?) {
        if (text === value) {
            return
        }
        this.text = value
        var labelRef = label
        if (labelRef == null && stage != null) {
            labelRef = ensureLabel()
        }
        labelRef?.text = text ?: ""
        invalidate()
    }

    companion object
}
