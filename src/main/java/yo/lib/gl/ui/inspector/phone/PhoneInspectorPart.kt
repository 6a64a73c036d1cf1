/*
 * Base for one panel of the phone inspector. attach records the owning inspector, runs the
 * subclass hook, fills the content through update and then adds the view to the given parent.
 * detach runs the subclass hook, clears the flag and removes the view from its current parent. A
 * view with no parent is reported to CrashReporter instead of removed.
 */
package yo.lib.gl.ui.inspector.phone

import app.core.CrashReporter
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

abstract class PhoneInspectorPart {
    var isAttached = false
    protected lateinit var inspector: PhoneInspector

    open fun onSchemeChange() {
    }

    fun attach(inspector: PhoneInspector, parent: DisplayObjectContainer) {
        isAttached = true
        // Must be set before doAttach and update, because subclasses build their lazy views from
        // the inspector.
        this.inspector = inspector
        this.doAttach()
        this.update()
        parent.addChild(this.view)
    }

    fun detach() {
        // A part that was never attached has nothing to detach, and its lazy views would read
        // the unset inspector.
        if (!this.isAttached) {
            return
        }
        this.doDetach()
        // The flag is cleared before the parent check, so a part whose view had no parent still
        // counts as detached, and a second detach returns early.
        this.isAttached = false
        val parent: DisplayObjectContainer? = this.view.parent
        if (parent == null) {
            CrashReporter.setStringKey("this", "$this")
            CrashReporter.recordException(NullPointerException("parent is null"))
            return
        }
        parent.removeChild(this.view)
    }

    abstract fun doAttach()

    abstract fun doDetach()

    abstract val view: DisplayObject

    abstract fun update()
}
