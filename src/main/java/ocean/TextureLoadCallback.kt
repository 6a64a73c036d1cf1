package ocean

import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.task.TaskEvent

internal class TextureLoadCallback(
    private val task: TextureLoadTask,
    private val part: OceanLandscape2
) : (TaskEvent) -> Unit {
    /**
     * The texture is applied only when the task was neither cancelled nor failed; checkNotNull
     * throws if the texture is still null.
     */
    override fun invoke(event: TaskEvent) {
        if (!task.isCancelled() && task.getError() == null) {
            val texture = checkNotNull(task.texture)
            part.setTexture(texture)
        }
    }
}
