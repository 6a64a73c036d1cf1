package rs.lib.mp.pixi

import rs.lib.mp.task.TaskGroup

open class SpriteTreeLoadTask(@JvmField protected var renderer: RenderStage): TaskGroup() {

    @JvmField
    var spriteTree: SpriteTree? = null

    /**
     * The tree is released and nulled before the group disposes, so a second dispose finds null.
     */
    override fun doDispose() {
        (spriteTree)?.dispose()
        spriteTree = null
        super.doDispose()
    }
}
