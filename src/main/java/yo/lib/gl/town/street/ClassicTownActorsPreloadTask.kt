/*
 * Loads the town actors as one composite task: a sprite tree from disk, and a collection of
 * armature factories for four kinds of people, a cat and a dog. It then joins the two once both
 * have loaded. doInit creates and adds both child tasks. doFinish runs after they end and, only on
 * success, gives the sprite tree to the armature collection. The two public getters read the
 * children's results, so they are usable only after doInit has run.
 */
package yo.lib.gl.town.street

import app.observable.LandscapeContext
import rs.lib.gl.dragonBones.ArmatureFactoryCollection
import rs.lib.gl.dragonBones.ArmatureFactoryCollectionLoadTask
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

class ClassicTownActorsPreloadTask(private val context: LandscapeContext) : CompositeTask() {
    private lateinit var spriteTreeLoadTask: SpriteTreeLoadTask
    private lateinit var armatureFactoryCollectionLoadTask: ArmatureFactoryCollectionLoadTask

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // On failure the results may be absent, and the spriteTree getter throws on a null tree,
        // so the joining step is skipped.
        if (!isSuccess) return

        armatureFactoryCollection.setSpriteTree(spriteTree)
    }

    override fun doInit() {
        val spriteTreeTask = SpriteTreeDiskLoadTask(context.renderer, "landscape/share/town/actors", 2)
        add(spriteTreeTask)
        spriteTreeLoadTask = spriteTreeTask

        val task = ArmatureFactoryCollectionLoadTask("landscape/share/town" + "/man")
        var factoryAliases = arrayOf("gentleman", "woman", "boy", "girl")
        val scale: Float = 0.37333333f
        // The four people aliases and the dog share this scale; the cat gets its own.
        task.addSkeletonPaths(factoryAliases, scale)

        factoryAliases = arrayOf("landscape/share/town" + "/animals" + "/cat")
        task.addSkeletonPaths(factoryAliases, 0.53333336f)

        factoryAliases = arrayOf("landscape/share/town" + "/animals" + "/dog")
        task.addSkeletonPaths(factoryAliases, scale)

        add(task)
        // Once the armature load finishes it is removed from the children, but the field still
        // holds it, so armatureFactoryCollection can keep reading its result.
        task.onFinishCallback = object : Task2.TaskFinishCallback {
            override fun onFinish(event: TaskEvent) {
                removeChild(armatureFactoryCollectionLoadTask)
            }
        }
        armatureFactoryCollectionLoadTask = task
    }

    val armatureFactoryCollection: ArmatureFactoryCollection
        get() = armatureFactoryCollectionLoadTask.result

    /**
     * Throws when the disk task produced no tree.
     */
    val spriteTree: SpriteTree
        get() = spriteTreeLoadTask.spriteTree ?: throw IllegalStateException("Required value was null.")
}
