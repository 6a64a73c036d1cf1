/*
 * Wraps a TimeLabel built from the inspector's moment on first access of view; its attach, detach
 * and update hooks do nothing.
 */
package yo.lib.gl.ui.inspector.phone

import rs.lib.mp.pixi.DisplayObject
import yo.lib.gl.ui.TimeLabel

class TimePart : PhoneInspectorPart() {
    private val label: TimeLabel by lazy { TimeLabel(inspector.momentModel.moment) }

    override val view: DisplayObject
        get() = label

    override fun doAttach() {
    }

    override fun doDetach() {
    }

    override fun update() {
    }
}
