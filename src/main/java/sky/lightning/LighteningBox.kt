/*
 * Shows lightning bitmaps in the sky for bolts reported by the context's thunder model. While the
 * content is visible, the first bolt start triggers one shared texture atlas load. After that load
 * finishes without error, each bolt start takes the next numbered atlas region and wraps it in a
 * LighteningSprite keyed by bolt id. The sprite is placed by the bolt's pan and layout is
 * invalidated. A bolt finish removes and forgets its sprite, and doLayout scales every live sprite
 * to the box height.
 */
package sky.lightning

import app.core.Logger
import app.util.StringUtils
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.Task2.TaskFinishCallback
import rs.lib.mp.task.TaskEvent
import lightning.BoltEvent
import sky2.SkyComponent
import sky2.SkyDisplayBase
import kotlin.random.Random

class LighteningBox(sky: SkyDisplayBase) : SkyComponent(sky) {
    /**
     * Live sprites keyed by bolt id as a string, with one entry per bolt from its start to its
     * finish.
     */
    private lateinit var boltToLightening: HashMap<String, LighteningSprite>
    private lateinit var atlas: TextureAtlas
    /**
     * Cycles from 1 to 6, and the region drawn is index + 1: starting at 1 it draws region 2,
     * steps to 2, and after drawing region 7 at index 6 it wraps from 7 back to 1.
     */
    private var lighteningIndex: Int
    private var textureLoader: TextureAtlasLoadTask? = null
    private val boltFinishListener: EventListener<BoltEvent>
    private val boltStartListener: EventListener<BoltEvent>
    private val textureCheckListener: EventListener<BoltEvent>
    private val loadTextureListener: EventListener<BoltEvent>
    private val textureFinishListener: TaskFinishCallback

    init {
        boltToLightening = HashMap()
        lighteningIndex = 1
        loadTextureListener = LoadTextureHandler()
        boltStartListener = BoltStartHandler()
        boltFinishListener = BoltFinishHandler()
        textureCheckListener = TextureCheckHandler()
        // On a successful load the atlas is stored. An error is only logged, which leaves the
        // atlas unset and hasAtlas false.
        textureFinishListener = object : TaskFinishCallback {
            override fun onFinish(event: TaskEvent) {
                val loader = textureLoader
                if (loader == null) {
                    throw IllegalStateException("Required value was null.")
                }
                val sharedTextureAtlasLoadTask = loader
                if (sharedTextureAtlasLoadTask.error == null) {
                    atlas =
                        sharedTextureAtlasLoadTask.atlas
                } else {
                    Logger.severe("LighteningBox texture load error...\n" + sharedTextureAtlasLoadTask.error)
                }
            }
        }
    }

    /**
     * Listeners are attached only while visible, and the load listener is added to onBoltStart
     * before the start handler. On becoming visible, sprites that still have a parent are removed
     * from the box but stay in the map.
     */
    override fun doContentVisible(visible: Boolean) {
        val events = getContext().thunderModel
        if (visible) {
            events.onBoltStart.add(loadTextureListener)
            events.onBoltStart.add(boltStartListener)
            events.onBoltFinish.add(boltFinishListener)
            events.onBoltFlashStart.add(textureCheckListener)
            for ((_, value) in boltToLightening)
                if (value.parent != null)
                    removeChild(value)
        } else {
            events.onBoltStart.remove(loadTextureListener)
            events.onBoltStart.remove(boltStartListener)
            events.onBoltFinish.remove(boltFinishListener)
            events.onBoltFlashStart.remove(textureCheckListener)
        }
    }

    /**
     * The scale makes a sprite 5% taller than the box; for example, a box of 400 and a body of 200
     * give 420 / 200 = 2.1. With 40% chance the scale is cut by up to 0.5, rerolled on each layout
     * pass, and the sprite is raised by 10% of its unscaled body height.
     */
    override fun doLayout() {
        for ((_, bolt) in boltToLightening) {
            var scale = (this.height + this.height * .05f) / bolt.body.height
            if (Random.nextFloat() < 0.4f) scale -= Random.nextFloat() / 2f
            bolt.scaleX = scale
            bolt.scaleY = scale
            bolt.y = -bolt.body.height * 0.1f
        }
    }

    /**
     * Reads the lateinit atlas, so calling this before a successful load throws.
     */
    fun createLighteningSprite(index: Int): LighteningSprite {
        val bitmap = Bitmap2(atlas.findRegion("lightening_" + StringUtils.twoDigits(index)))
        return LighteningSprite(bitmap)
    }

    fun hasAtlas(): Boolean {
        return this::atlas.isInitialized
    }

    /**
     * Starts the atlas load at most once and returns the same task afterwards. It needs the box to
     * be on a stage for the renderer.
     */
    fun loadTexture(): TextureAtlasLoadTask {
        val loader = textureLoader
        if (loader != null) {
            return loader
        }
        val stage = this.stage
        if (stage == null) {
            throw IllegalStateException("Required value was null.")
        }
        val renderer = stage.renderer
        val sharedTextureAtlasLoadTask = TextureAtlasLoadTask(renderer, "landscape/sky/lightening", 2)
        textureLoader = sharedTextureAtlasLoadTask
        sharedTextureAtlasLoadTask.onFinishCallback = textureFinishListener
        sharedTextureAtlasLoadTask.start()
        return sharedTextureAtlasLoadTask
    }

    /**
     * Only starts the load; the atlas itself arrives through textureFinishListener.
     */
    private inner class LoadTextureHandler : EventListener<BoltEvent> {
        override fun onEvent(e: BoltEvent) {
            if (textureLoader == null) {
                loadTexture()
            }
        }
    }

    private inner class BoltStartHandler : EventListener<BoltEvent> {
        override fun onEvent(e: BoltEvent) {
            if (textureLoader == null) return
            val bolt = e.bolt
            val loader = textureLoader
            if (loader == null) {
                throw IllegalStateException("Required value was null.")
            }
            val sharedTextureAtlasLoadTask: TextureAtlasLoadTask = loader
            // A bolt that starts while the atlas is still loading, or after a failed load, gets no
            // sprite.
            if (sharedTextureAtlasLoadTask.isRunning == true) return
            if (sharedTextureAtlasLoadTask.error != null) return
            val bitmap = Bitmap2(atlas.findRegion("lightening_" + StringUtils.twoDigits(lighteningIndex + 1)))
            ++lighteningIndex
            if (lighteningIndex == 7) lighteningIndex = 1
            val lightning = LighteningSprite(bitmap)
            // A duplicate id is logged, then the new sprite replaces the map entry.
            if (boltToLightening[bolt.getId().toString()] != null)
                Logger.severe("LighteningBox.onBoltFlashStart(), boltToLightening map item is already reserved")
            boltToLightening[bolt.getId().toString()] = lightning
            addChild(lightning)
            // bolt.pan maps -1..1 to 0..width, and the sprite is centered there; e.g. width
            // 800, pan 0, bitmap 100 gives x = 350.
            lightning.x = width * (bolt.pan + 1f) / 2 - bitmap.width / 2f
            invalidate()
        }
    }

    private inner class BoltFinishHandler : EventListener<BoltEvent> {
        override fun onEvent(e: BoltEvent) {
            if (textureLoader == null) return
            val bolt = e.bolt
            // A bolt that never got a sprite, for example one skipped while loading, stops here.
            val lightning = boltToLightening[bolt.getId().toString()] ?: return
            val parent = lightning.parent
            if (parent != null) {
                removeChild(lightning)
            } else {
                Logger.severe("LighteningBox.onBoltFinish(), lightening parent not found, uin=" + bolt.getId())
            }
            boltToLightening.remove(bolt.getId().toString())
        }
    }

    private inner class TextureCheckHandler : EventListener<BoltEvent> {
        override fun onEvent(e: BoltEvent) {
            if (textureLoader == null) return
        }
    }

    companion object {
    }
}
