/*
 * Base for inspector lines, with a fixed order of calls. attach stores the inspector, marks the
 * line attached, lets the subclass build its view in doAttach, adds that view to the parent and
 * fills it through update. detach reverses this and removes the view from whatever parent holds
 * it. Subclasses may read inspector only after attach, because it is lateinit.
 */
package yo.lib.gl.ui.inspector.classic

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A single line of the classic inspector.
 */
abstract class TabletInspectorLine {
    protected lateinit var inspector: ClassicInspector
    var isAttached = false

    fun attach(inspector: ClassicInspector, parent: DisplayObjectContainer) {
        this.inspector = inspector
        isAttached = true
        doAttach()
        parent.addChild(view)
        update()
    }

    fun detach() {
        doDetach()
        isAttached = false
        view.requireParent().removeChild(view)
    }

    open fun onSchemeChange() {
    }

    abstract fun doAttach()

    abstract fun doDetach()

    abstract val view: DisplayObject

    abstract fun update()
}
