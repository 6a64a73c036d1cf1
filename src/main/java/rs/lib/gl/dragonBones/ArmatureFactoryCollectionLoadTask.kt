/*
 * Loads a set of DragonBones skeletons as one composite task and turns them into an
 * ArmatureFactoryCollection. addSkeletonPaths queues the skeleton load tasks, and doInit adds them
 * as children, together with a sprite tree load task when a renderer is present. On success,
 * doFinish parses each loaded flatbuffer into DragonBonesData, registers it under the task's name
 * and exposes the collection as result.
 */
package rs.lib.gl.dragonBones

import com.google.flatbuffers.Table
import dragonBones.objects.DragonBonesData
import dragonBones.objects.fb.DragonBonesDataParser
import app.landscape.organizer.FbArmature
import app.zenvaza.ZenvaZaLoadTask
import app.zenvaza.NativeRef
import rs.lib.mp.pixi.RenderStage
import java.nio.ByteBuffer
import app.prompt.Log2
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import app.util.StringUtils

class ArmatureFactoryCollectionLoadTask(basePath: String): CompositeTask() {
    /**
     * The base path is stored with a trailing slash so file names can be appended directly.
     */
    private var basePath: String = "$basePath/"
    private var subPath: String? = null
    private var renderer: RenderStage? = null
    private var spriteTreeTask: SpriteTreeDiskLoadTask? = null
    private var skeletonTasks = ArrayList<ZenvaZaLoadTask>()
    private var startTime = 0L
    /**
     * result is only assigned when the task finishes successfully; reading it earlier throws.
     */
    lateinit var result: ArmatureFactoryCollection

    init {
        name = "ArmatureFactoryCollectionLoadTask(), basePath=$basePath"
    }

    fun addSkeletonPaths(skeletonPaths: Array<String>, scale: Float) {
        for (path in skeletonPaths) {
            var basePath = basePath
            var name = path
            val slash = StringUtils.lastIndexOf(path, "/")
            if (slash != -1) {
                basePath = name.substring(0, slash + 1)
                name = name.substring(slash + 1)
            }
            val skeletonTask = ZenvaZaLoadTask("assets://" + basePath + name + ".bin", TableParser())
            skeletonTask.name = name
            // The scale travels in the task's bundle and is read back in doFinish as the data
            // scale.
            skeletonTask.setFloat("extra_scale", scale)
            skeletonTasks.add(skeletonTask)
        }
    }

    override fun doFinish(e: TaskEvent) {
        if (!isSuccess) {
            return
        }
        // Without a renderer, no sprite tree task exists and the collection gets a null sprite tree;
        // getFactory then throws until setSpriteTree is called.
        val collection = ArmatureFactoryCollection(spriteTreeTask?.let { checkNotNull(it.spriteTree) })
        val skeletonTasks = skeletonTasks
        for (skeletonTask in skeletonTasks) {
            val name = checkNotNull(skeletonTask.name)
            val fbSkeleton = skeletonTask.loadedObject as FbArmature
            val data: DragonBonesData = DragonBonesDataParser.parseSkeletonData(NativeRef(fbSkeleton).getNativeRef())
            data.scale = skeletonTask.bundle.getFloat("extra_scale")
            collection.addSkeletonData(name, data)
            // Each child is removed once its data is taken, so the composite no longer holds it.
            remove(skeletonTask)
        }
        this.result = collection

        if (Log2.debugEnabled) {
            Log2.debugFormat("ArmatureFactoryCollectionLoadTask", "doFinish: finished in %d ms", System.currentTimeMillis() - startTime)
        }
    }

    override fun doInit() {
        val renderer = this.renderer
        if (renderer != null) {
            val spriteTreeTask = SpriteTreeDiskLoadTask(renderer, basePath + subPath, 4)
            add(spriteTreeTask)
            this.spriteTreeTask = spriteTreeTask
        }
        val skeletonTasks = skeletonTasks
        for (skeletonTask in skeletonTasks) add(skeletonTask)
    }

    override fun doStart() {
        super.doStart()
        // Marks the start of the interval that doFinish logs when debug logging is on.
        startTime = System.currentTimeMillis()
    }

    private class TableParser() : ZenvaZaLoadTask.Parser<Table> {
        override fun parse(byteBuffer: ByteBuffer): Table {
            // Wraps the loaded buffer as the root FbArmature table, which doFinish then casts
            // loadedObject to.
            return FbArmature.getRootAsFbArmature(byteBuffer)
        }
    }

    companion object {
    }
}
