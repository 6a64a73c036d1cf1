/*
 * Base for a sky display that creates and owns its own sky model and disposes it along with the
 * display. It receives the model's changes through onDeltaEvent only while its content is visible.
 */
package sky2

import app.observable.LandscapeContext
import model.SkyModel
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.ValidatedBox

open class SkyDisplayBase(private val context: LandscapeContext) : ValidatedBox() {
    val skyModel: SkyModel
    private var contentVisible = false
    private val deltaListener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            onDeltaEvent(value as DeltaEvent)
        }
    }

    init {
        skyModel = SkyModel(this.context)
        // Automatic updating is turned off on the model. In this document, ClassicSkyActor drives
        // it through setSize and update.
        skyModel.isAutoUpdate = false
    }

    protected fun resizeChildren() {
        val w = width
        val h = height
        for (child in children) {
            if (child !is ValidatedBox) continue
            child.setBounds(0f, 0f, w, h)
        }
    }

    override fun doDispose() {
        super.doDispose()
        skyModel.dispose()
    }

    override fun isContentVisible(): Boolean {
        return contentVisible
    }

    override fun setContentVisible(b: Boolean) {
        // The field is set before the base call, so isContentVisible already returns the new value
        // during that call.
        if (contentVisible == b) return
        contentVisible = b
        super.setContentVisible(b)
        if (contentVisible) {
            skyModel.onChange.add(deltaListener)
        } else {
            skyModel.onChange.remove(deltaListener)
        }
    }

    /**
     * The base version throws, so any subclass whose content becomes visible must override this,
     * as ClassicSky does.
     */
    protected open fun onDeltaEvent(e: DeltaEvent) {
        throw NullPointerException()
    }
}
