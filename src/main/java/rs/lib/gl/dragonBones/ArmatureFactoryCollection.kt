/*
 * Lazily creates one ArmatureFactory per skeleton name from registered DragonBonesData and a
 * shared sprite tree. Each factory stays cached until the sprite tree changes or the collection is
 * disposed.
 */
package rs.lib.gl.dragonBones

import dragonBones.ArmatureFactory
import dragonBones.objects.DragonBonesData
import java.util.HashMap
import rs.lib.mp.pixi.SpriteTree

/**
 * Creates armature factories.
 */
class ArmatureFactoryCollection(private var spriteTree: SpriteTree?) {
    private val factories = HashMap<String, ArmatureFactory>()
    private val dataMap = HashMap<String, DragonBonesData>()

    private fun disposeFactories() {
        val factories = factories.values
        factories.forEach { it.dispose(false) }
        this.factories.clear()
    }

    fun addSkeletonData(name: String, data: DragonBonesData) {
        dataMap.put(name, data)
    }

    fun dispose() {
        disposeFactories()
        val datas = dataMap.values
        datas.forEach { it.dispose() }
    }

    fun getFactory(name: String): ArmatureFactory {
        var factory = factories[name]
        // Throws IllegalStateException if no sprite tree is set or no data exists under this name.
        // A factory that is already cached keeps its original data, even if addSkeletonData later
        // replaces that data.
        if (factory == null) {
            factory = ArmatureFactory()
            factory.setSpriteTree(checkNotNull(spriteTree))
            factory.skeletonName = name
            factory.setSkeletonData(checkNotNull(dataMap[name]));
            factories[name] = factory
        }
        return factory;
    }

    fun setSpriteTree(value: SpriteTree?) {
        // Cached factories are bound to the old tree, so they are disposed and rebuilt on the next
        // getFactory; registered data is kept.
        disposeFactories()
        spriteTree = value
    }
}
