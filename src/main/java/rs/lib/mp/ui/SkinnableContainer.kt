/*
 * A UI control that wraps an optional content control and draws a skin behind it, picking the skin
 * from its pressed and focused state. During layout it sizes the content to any explicit width or
 * height and takes on the content's measured size. It then re-picks the skin if flagged and
 * stretches the skin across both horizontal paddings. Content resize events cause invalidation,
 * except while layout is running. An optional SelectionState switches an AlphaSkin background to
 * dense mode, based on the container's height and world transform.
 */
package rs.lib.mp.ui

import app.debug2.Localizer
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.ValidatedBox
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.gl.ui.IPressable
import rs.lib.mp.gl.ui.SelectionState
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

open class SkinnableContainer(
    content: UiControl? = null
) : UiControl() {
    /**
     * Detaches the old content's listener and child before attaching the new one; assigning the
     * same instance is ignored, so a listener is never added twice.
     */
    var content: UiControl? = null
        set(value) {
            if (field === value) return
            val last = field
            if (last != null) {
                last.onResize.removeListener(onContentResize)
                removeChild(last)
            }
            field = value
            if(value != null) {
                addChild(value)
                value.onResize.addListener(onContentResize)
            }
            invalidate()
        }
    /**
     * Only flags the skin for re-picking; the actual swap happens in updateSkin, on the next
     * layout or the next read of skin.
     */
    var defaultSkin: DisplayObject? = null
        set(value) {
            if (field === value) return
            field = value
            isInvalidSkin = true
            invalidate()
        }
    protected var downSkin: DisplayObject? = null
    /**
     * Unlike defaultSkin there is no identity check, so reassigning the same value still
     * invalidates.
     */
    var focusedSkin: DisplayObject? = null
        set(value) {
            field = value
            isInvalidSkin = true
            invalidate()
        }
    @JvmField
    var paddingLeft: Float = 0f
    @JvmField
    var paddingRight: Float = 0f

    private var _isPressed = false
    /**
     * The skin currently attached as a child, always inserted at index 0 so it draws beneath the
     * content.
     */
    private var _skin: DisplayObject? = null
    var isInvalidSkin: Boolean = false
    /**
     * True only while doLayout runs, so size changes that doLayout itself pushes onto the content
     * do not re-invalidate the container.
     */
    private var isInLayout: Boolean = false

    private val onContentResize = object: EventListener<Event2> {
        override fun onEvent(e: Event2) {
            if (isInLayout) return
            invalidate()
        }
    }

    /**
     * Runs the content setter so constructor content is added and listened to; it must come after
     * onContentResize is initialized, because initializers run in textual order.
     */
    init {
        this.content = content
    }

    private var hudReadConflict: SelectionState? = null
    private val onConflictChange: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            reflectHudConflict()
        }
    }

    /**
     * Gives up when there is no state, the default skin is not an AlphaSkin, or its alpha override
     * is 0. Index -1 means not dense; otherwise dense when height plus the sixth world-transform
     * entry exceeds the index, e.g. 40 + 100 = 140 > 120 gives dense.
     */
    private fun reflectHudConflict() {
        val conflict = hudReadConflict ?: return
        val bg = defaultSkin as? AlphaSkin ?: return
        if (bg.getAlphaOverride() == 0f) return
        bg.setDense(if(conflict.index == -1) {
            false
        }
        else {
            val top = height + this._worldTransform[5]
            top > conflict.index
        })
    }

    override fun doLayout() {
        isInLayout = true
        // NaN means no explicit size, so the content keeps its own size on that axis; w is
        // reassigned from the content afterwards.
        var w = if(!explicitWidth.isNaN()) explicitWidth else Float.NaN
        val h = if(!explicitHeight.isNaN()) explicitHeight else Float.NaN
        val c = content
        if(c != null) {
            if (!w.isNaN()) c.width = w
            if (!h.isNaN()) c.height = h
            c.validate()
            w = c.width
            setSizeInternal(w, c.height, false)
        }
        else {
            // Without content, subclasses lay themselves out here instead.
            doContentLayout()
        }
        if (isInvalidSkin) {
            updateSkin()
        }
        val rtl = supportsRtl && Localizer.rightToLeft
        _skin?.let {
            // In right-to-left mode the skin is shifted by the right padding instead of the left
            // padding.
            it.x = if (rtl) -paddingRight else -paddingLeft
            // The skin spans the content plus both paddings, e.g. actualWidth 100 with paddings 8
            // and 12 gives width 120 at x -8, or at x -12 in right-to-left mode.
            DisplayUtil.setSizeOf(it, actualWidth + (paddingLeft + paddingRight), actualHeight)
            if(it is ValidatedBox) it.apply()
        }
        isInLayout = false
    }

    protected open fun doContentLayout() {
    }

    /**
     * Later checks win, so a non-null focusedSkin beats downSkin, which beats defaultSkin; a null
     * override leaves the earlier choice.
     */
    protected open fun doPickSkin(): DisplayObject? {
        var r = defaultSkin
        if (_isPressed) {
            downSkin?.let { r = it }
        }
        if (isFocused) {
            focusedSkin?.let { r = it }
        }
        return r
    }

    /**
     * Reading the skin settles a pending re-pick first, so callers never see a stale skin.
     */
    val skin: DisplayObject?
        get() {
            if (isInvalidSkin) updateSkin()
            return _skin
        }

    /**
     * Also invalidates the content, so it is laid out again together with the container.
     */
    override fun invalidate() {
        super.invalidate()
        content?.invalidate()
    }

    override fun invalidateAll() {
        super.invalidateAll()
        invalidateSkin()
    }

    fun invalidateSkin() {
        isInvalidSkin = true
        invalidate()
    }

    /**
     * The current skin gets the new pressed state at once if it is IPressable; the re-pick is
     * still needed because downSkin may now apply.
     */
    open var isPressed: Boolean
        get() = _isPressed
        set(v) {
            if (_isPressed == v) return
            _isPressed = v
            (_skin as? IPressable)?.setPressed(v)
            invalidateSkin()
        }

    /**
     * Moves the change listener from the old state to the new one; null only detaches. The new
     * state is applied immediately instead of waiting for its first change.
     */
    fun setHudReadConflict(state: SelectionState?) {
        val old = hudReadConflict
        if (old === state) return
        old?.changed?.removeListener(onConflictChange)
        hudReadConflict = state
        if (state == null) return
        state.changed.addListener(onConflictChange)
        reflectHudConflict()
    }

    /**
     * Clears the flag first, so the flag is cleared even when the same skin is picked. A new skin
     * replaces the old child, receives the current pressed state, and goes to index 0 behind the
     * content.
     */
    protected fun updateSkin() {
        isInvalidSkin = false
        val nextSkin = doPickSkin()
        val curSkin = _skin
        if (curSkin === nextSkin) return
        if (curSkin != null) removeChild(curSkin)
        _skin = nextSkin
        if(nextSkin is IPressable) {
            nextSkin.setPressed(_isPressed)
        }
        if (nextSkin != null) {
            addChildAt(nextSkin, 0)
        }
    }

    /**
     * The dense check depends on the world position, so it is repeated whenever the transform is
     * recomputed.
     */
    override fun updateWorldTransform() {
        super.updateWorldTransform()
        reflectHudConflict()
    }
}
