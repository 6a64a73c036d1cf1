package rs.lib.mp.gl.ui

import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.RsKeyEvent

/**
 * Keyboard (D-pad) focus among the focusable controls on the stage: an arrow key moves the focus
 * to the nearest focusable visible control in that direction.
 */
class UiFocusManager(private val uiManager: UiManager) {
    private val focusableControls = ArrayList<UiControl>()
    var focusedControl: UiControl? = null
        private set

    fun setControlFocusable(control: UiControl, value: Boolean) {
        if (value) {
            if (!focusableControls.contains(control)) focusableControls.add(control)
            return
        }
        focusableControls.remove(control)
        if (focusedControl === control) setFocusedControl(null)
    }

    private var isChanging = false

    /**
     * The previously focused control loses its focus. The controls' own isFocused setters call
     * back here; those calls are ignored while the focus changes.
     */
    fun setFocusedControl(control: UiControl?) {
        if (isChanging) return
        val old = focusedControl
        if (old === control) return
        isChanging = true
        focusedControl = control
        try {
            if (old != null) old.isFocused = false
            if (control != null) control.isFocused = true
        } finally {
            isChanging = false
        }
    }

    /**
     * Handles a key down of an arrow key (19 up, 20 down, 21 left, 22 right); returns true when
     * the focus moved. Without a focused control the first focusable one takes the focus.
     */
    fun handleEvent(event: RsKeyEvent): Boolean {
        if (event.action != 0) return false
        val dx: Int
        val dy: Int
        when (event.keyCode) {
            19 -> { dx = 0; dy = -1 }
            20 -> { dx = 0; dy = 1 }
            21 -> { dx = -1; dy = 0 }
            22 -> { dx = 1; dy = 0 }
            else -> return false
        }
        val candidates = focusableControls.filter { it.isWorldVisible() && it.stage != null }
        val current = focusedControl
        if (current == null) {
            val first = candidates.firstOrNull() ?: return false
            setFocusedControl(first)
            return true
        }
        val from = center(current)
        var best: UiControl? = null
        var bestDistance = Float.MAX_VALUE
        for (control in candidates) {
            if (control === current) continue
            val p = center(control)
            val ax = p.x - from.x
            val ay = p.y - from.y
            // Only controls ahead in the key's direction count; sideways offset weighs double.
            val ahead = ax * dx + ay * dy
            if (ahead <= 0f) continue
            val side = if (dx != 0) ay else ax
            val distance = ahead + 2 * kotlin.math.abs(side)
            if (distance < bestDistance) {
                bestDistance = distance
                best = control
            }
        }
        if (best == null) return false
        setFocusedControl(best)
        return true
    }

    private fun center(control: UiControl): Point2 {
        return control.localToGlobal(Point2(control.width / 2, control.height / 2))
    }
}
