/*
 * Base display object for a star texture that folds change requests into a rescheduled
 * ThreadBoundTask, which runs the subclass's doValidate. A subclass also implements onSheetUpdate,
 * which runs when the width changes and the frame resets to 0. Toggling isEnabled, resizing, and
 * resetting each call invalidate.
 */
package sky.stars

import app.core.Action2
import rs.lib.mp.pixi.BaseTexture
import rs.lib.mp.pixi.GlDisplayObject
import rs.lib.mp.thread.ThreadBoundTask

abstract class StarSheet(
    private val texture: BaseTexture
) : GlDisplayObject() {
    protected var width = 0
        private set
    protected var height = 0
        private set
    private var frame: Int = 0
    private var play = false
    var isEnabled: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    val density = 1f

    private val validator: Action2 = object : Action2 {
        override fun run() {
            doValidate()
        }
    }

    private val thread = ThreadBoundTask(validator, "StarSheet")

    private fun reset() {
        frame = 0
        onSheetUpdate()
        invalidate()
    }

    protected fun getFrame(): Int {
        return frame
    }

    fun getTexture(): BaseTexture {
        return texture
    }

    protected fun getThread(): ThreadBoundTask {
        return thread
    }

    protected fun setFrame(newFrame: Int) {
        frame = newFrame
    }

    protected fun invalidate() {
        thread.reschedule()
    }

    /**
     * Stores the flag only, without invalidating.
     */
    fun setPlay(play: Boolean) {
        this.play = play
    }

    fun setSize(newWidth: Int, newHeight: Int) {
        if (width == newWidth && height == newHeight) return
        // Only a width change resets the frame and calls onSheetUpdate; a change in height alone
        // just revalidates.
        if (width != newWidth) {
            width = newWidth
            reset()
        }
        height = newHeight
        invalidate()
    }

    protected abstract fun onSheetUpdate()

    abstract fun doValidate()
}
