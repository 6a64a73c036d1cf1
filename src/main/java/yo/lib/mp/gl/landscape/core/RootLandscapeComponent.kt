package yo.lib.mp.gl.landscape.core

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
     * Each child's dispose is expected to remove that child from children, otherwise this loop
     * never ends.
     */
    override fun dispose() {
        while (children.size != 0) {
            children[0].dispose()
        }
        children = ArrayList()
    }
}
