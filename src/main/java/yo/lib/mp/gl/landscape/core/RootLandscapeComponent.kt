/*
 * Top part of a landscape's part tree: it owns a root container added to the landscape and
 * cascades attach, detach, full refresh and disposal to its child parts.
 */
package yo.lib.mp.gl.landscape.core

import app.observable.LandscapeContextDelta
import java.util.ArrayList
import rs.lib.mp.pixi.DisplayObjectContainer

class RootLandscapeComponent(landscape: Landscape) : LandscapePart() {
    init {
        this.landscape = landscape
        val dob = DisplayObjectContainer()
        landscape.addChild(dob)
        dob.name = "root"
        this.dob = dob
    }

    override fun attach() {
        isStarted = true
        isAttached = true
        attachChildren()
    }

    override fun detach() {
        isStarted = false
        isAttached = false
        detachChildren()
    }

    /**
     * Hands every part a full landscape context change, so each redoes its whole update.
     */
    fun refresh() {
        val delta = LandscapeContextDelta()
        delta.context = landscape.context
        delta.all = true
        landscapeContextChange(delta)
    }

    override fun dispose() {
        // Ends only if each child's dispose removes it from children; otherwise children[0] would
        // repeat forever.
        while (children.size != 0) {
            children[0].dispose()
        }
        children = ArrayList()
    }
}
