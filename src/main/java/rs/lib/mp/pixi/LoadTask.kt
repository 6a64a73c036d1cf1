package rs.lib.mp.pixi

import rs.lib.mp.task.TaskGroup

open class LoadTask(@JvmField protected var renderer: RenderStage): TaskGroup() {

    @JvmField
    var cache: SpriteTree? = null

    /**
     * The cache is released and nulled before the group disposes, so a second dispose finds null.
     */
    override fun doDispose() {
        (cache)?.dispose()
        cache = null
        super.doDispose()
    }
}
