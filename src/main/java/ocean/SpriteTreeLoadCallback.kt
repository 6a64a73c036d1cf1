package ocean

import rs.lib.mp.pixi.SpriteTreeDownloadTask
import rs.lib.mp.task.TaskEvent

internal class SpriteTreeLoadCallback(
    private val task: SpriteTreeDownloadTask,
    private val part: OceanLifePart
) : (TaskEvent) -> Unit {
    /**
     * The sprite tree is handed to the part only when the task was neither cancelled nor failed; checkNotNull
     * throws if the tree is still null.
     */
    override fun invoke(event: TaskEvent) {
        if (!task.isCancelled && task.getError() == null) {
            part.spriteTree = checkNotNull(task.spriteTree)
        }
    }
}
