/*
 * Builds a single task group, once, that loads the shared sky and landscape assets: one sky atlas,
 * two sprite trees and six single textures. Every lateinit field is assigned only when repoTask is
 * first read, so reading a field before that throws. disposeAll frees the assets only if the whole
 * group succeeded. It disposes each single texture's base texture before that texture's own task,
 * and disposes the group last.
 */
package yo.lib.mp.gl.core

import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureLoaders
import rs.lib.mp.task.TaskGroup

class CoreTexturesRepo(val renderer: RenderStage) {
    lateinit var skyAtlasTask: TextureAtlasLoadTask
    lateinit var overcastTextureTask: TextureLoadTask
    lateinit var starTextureTask: TextureLoadTask
    lateinit var waveTextureTask: TextureLoadTask
    lateinit var rainTextureTask: TextureLoadTask
    lateinit var snowTextureTask: TextureLoadTask
    lateinit var landscapeShareTask: SpriteTreeLoadTask
    lateinit var rainbowTextureTask: TextureLoadTask

    lateinit var aircraftsTask: SpriteTreeLoadTask

    /**
     * The group and all of its task fields are created together on first access and are reused
     * after that.
     */
    val repoTask by lazy {
        val result = TaskGroup()
        result.name = "YCoreTextureRepo"

        val sky = TextureAtlasLoadTask(renderer, "landscape/sky" + "/sky", 4)
        result.add(sky)
        skyAtlasTask = sky

        val landscapeShareTask = SpriteTreeDiskLoadTask(renderer, "landscape/share" + "/landscape_share", 4)
        result.add(landscapeShareTask)
        this.landscapeShareTask = landscapeShareTask

        val aircraftsTask = SpriteTreeDiskLoadTask(renderer, "landscape/share" + "/aircrafts", 4)
        result.add(aircraftsTask)
        this.aircraftsTask = aircraftsTask

        val overcastTask = TextureLoaders.loadFromPath(renderer, "landscape/sky" + "/oc1.png")
        overcastTask.depth = 34
        result.add(overcastTask)
        overcastTextureTask = overcastTask

        val starTask = TextureLoaders.loadFromPath(renderer, "landscape/sky" + "/star.png")
        starTask.depth = 2
        result.add(starTask)
        starTextureTask = starTask

        val waveTask = TextureLoaders.loadFromPath(renderer, "landscape/share" + "/wave.png")
        waveTask.depth = 4
        result.add(waveTask)
        waveTextureTask = waveTask

        val rainTask = TextureLoaders.loadFromPath(renderer, "landscape/sky" + "/rain.png")
        rainTask.depth = 2
        result.add(rainTask)
        rainTextureTask = rainTask

        val snowTask = TextureLoaders.loadFromPath(renderer, "landscape/sky" + "/snow.png")
        snowTask.depth = 2
        result.add(snowTask)
        snowTextureTask = snowTask

        val rainbowTask = TextureLoaders.loadFromPath(renderer, "landscape/sky" + "/rainbow_gradient.png")
        rainbowTask.depth = 4
        result.add(rainbowTask)
        rainbowTextureTask = rainbowTask
        result
    }

    fun disposeAll() {
        // If repoTask was never read, reading it here builds a group that has not succeeded, so
        // nothing is disposed.
        if (repoTask.isSuccess) {
            skyAtlasTask.dispose()
            // The base texture is the loaded texture, so it is disposed before the node that loaded
            // it.
            overcastTextureTask.requireBaseTexture().dispose()
            overcastTextureTask.dispose()
            starTextureTask.requireBaseTexture().dispose()
            starTextureTask.dispose()
            waveTextureTask.requireBaseTexture().dispose()
            waveTextureTask.dispose()
            rainTextureTask.requireBaseTexture().dispose()
            rainTextureTask.dispose()
            snowTextureTask.requireBaseTexture().dispose()
            snowTextureTask.dispose()
            // The atlas and sprite-tree tasks are disposed directly, with no separate base texture
            // step.
            landscapeShareTask.dispose()
            aircraftsTask.dispose()
            rainbowTextureTask.requireBaseTexture().dispose()
            rainbowTextureTask.dispose()
            // The group is disposed only after all its member tasks.
            repoTask.dispose()
        }
    }
}
