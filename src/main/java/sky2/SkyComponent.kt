/*
 * Base for layers inside a sky display. It reads the model from the sky it belongs to and listens
 * to that model's changes only while its content is visible. Changes are passed to onDeltaEvent,
 * which does nothing here and is left for subclasses to override.
 */
package sky2

import app.observable.LandscapeContext
import model.SkyModel
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.ValidatedBox

open class SkyComponent(protected val sky: SkyDisplayBase) : ValidatedBox() {
    private var contentVisible = false
    private val deltaListener = object : EventListener<DeltaEvent> {
            override fun onEvent(value: DeltaEvent) {
                onDeltaEvent(value as DeltaEvent)
            }
        }

    fun getContext(): LandscapeContext {
        return skyModel.context
    }

    val skyModel: SkyModel
        get() = sky.skyModel

    protected fun resizeChildren() {
        val w = width
        val h = height
        for (child in children) {
            if (child !is ValidatedBox) continue
            child.setBounds(0f, 0f, w, h)
        }
    }

    override fun isContentVisible(): Boolean {
        return super.isContentVisible()
    }

    /**
     * A repeated call with the same value is ignored, so the listener is never added twice. The
     * field is updated only after the base call.
     */
    override fun setContentVisible(b: Boolean) {
        if (contentVisible == b) return
        super.setContentVisible(b)
        contentVisible = b
        if (contentVisible) {
            skyModel.onChange.add(deltaListener)
        } else {
            skyModel.onChange.remove(deltaListener)
        }
    }

    protected open fun onDeltaEvent(e: DeltaEvent) {
    }
}
