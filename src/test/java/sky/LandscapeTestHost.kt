package sky

import android.os.Handler
import android.os.Looper
import app.core.AppHolder
import app.graphics.math.SoundManager
import app.landscape.core.FontManager
import app.landscape.core.GlyphBitmap
import app.landscape.organizer.MpFbTextureAtlas
import app.landscape2.LandscapeRegistry
import app.observable.LandscapeContext
import app.task.DobTreeLoader
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.BaseTexture
import rs.lib.mp.pixi.Manager
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureLoaders
import rs.lib.mp.pixi.TextureRegion
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.gl.core.CoreTexturesRepo
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.ServerLocationInfo
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeInfoFactory
import yo.lib.mp.gl.landscape.core.LandscapeOpenTask
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.weather.MomentWeather
import java.util.Calendar
import java.util.TimeZone
import app.task.FbDob
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTree

/**
 * A landscape host for Tokyo on a stage that does not draw (GL does not run under Robolectric),
 * with the sky's textures as the core repository holds them once loaded. dispose() after the test.
 */
class LandscapeTestHost {
    private class TestRenderer(glThread: HandlerThreadController) : RenderStage("test") {
        init {
            threadController = glThread
        }

        override fun createManager() = Manager(this)
        override fun onInit() {}
        override fun needsRender() = false
    }

    private class TestStage(renderer: RenderStage) : CoreStage(renderer) {
        override fun doCreateFontManager(): FontManager = object : FontManager() {
            override fun createTexture(item: GlyphBitmap): TextureRegion = throw UnsupportedOperationException()
        }
    }

    val momentModel: MomentModel
    val host: LandscapeHost

    init {
        AppHolder.application = RuntimeEnvironment.getApplication()
        // The landscape's (GL) thread and the model's (background) thread are two controllers, as
        // in the app, both on the main looper here.
        val glThread = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllers.register(glThread, Thread.currentThread())
        ThreadControllers.mainThreadController = HandlerThreadController(Handler(Looper.getMainLooper()))

        val renderer = TestRenderer(glThread)
        val stage = TestStage(renderer)
        renderer.stage = stage
        loadSkyTextures(renderer, stage.coreTexturesRepo)

        val json = """{"id": "1850147", "name": "Tokyo", "path": "1861060/1850144", "latitude": "35.69",
            "longitude": "139.69", "e_time_zone": "+09:00"}"""
        LocationInfoCollection.put(LocationInfo(ServerLocationInfo(Json.parseToJsonElement(json).jsonObject)))
        val location = Location(LocationManager(), "test")
        location.select("1850147")
        momentModel = MomentModel(location, "test")
        host = LandscapeHost(LandscapeContext(renderer, momentModel, SoundManager("sound")))
        stage.addChild(host)
        host.setSize(800f, 600f)
        idle()
    }

    /**
     * The sky's atlas (moon and sun regions), the stars, the overcast, the shared landscape sprites
     * and the aircrafts, read from the app's assets.
     */
    private fun loadSkyTextures(renderer: RenderStage, repo: CoreTexturesRepo) {
        fun texture() = BaseTexture(renderer.manager, 0).also { renderer.manager.register(it) }
        fun asset(path: String) = RuntimeEnvironment.getApplication().assets.open(path).use { it.readBytes() }
        val atlasTask = TextureAtlasLoadTask(renderer, "landscape/sky/sky", 4)
        // GL does not run here: the atlas is handed to the task as its load would leave it.
        val atlas = TextureAtlas(texture(), DobTreeLoader.parse(asset("landscape/sky/sky.bin"), "FbTextureAtlas") as MpFbTextureAtlas)
        TextureAtlasLoadTask::class.java.getDeclaredField("atlas").apply { isAccessible = true }.set(atlasTask, atlas)
        repo.skyAtlasTask = atlasTask
        repo.starTextureTask = TextureLoaders.loadFromPath(renderer, "landscape/sky/star.png", texture())
        repo.overcastTextureTask = TextureLoaders.loadFromPath(renderer, "landscape/sky/oc1.png", texture())
        repo.waveTextureTask = TextureLoaders.loadFromPath(renderer, "landscape/share/wave.png", texture())
        fun spriteTree(path: String) = SpriteTreeDiskLoadTask(renderer, path, 4).also {
            it.spriteTree = SpriteTree(texture(), DobTreeLoader.parse(asset("$path.bin"), "FbDisplayObject") as FbDob)
        }
        repo.landscapeShareTask = spriteTree("landscape/share/landscape_share")
        repo.aircraftsTask = spriteTree("landscape/share/aircrafts")
    }

    fun idle() {
        repeat(5) { shadowOf(Looper.getMainLooper()).idle() }
    }

    fun setHour(hour: Float) {
        momentModel.moment.setLocalRealHour(hour)
        idle()
    }

    /**
     * Opens the landscape on the host as the app does: its bundled info in the collection, then
     * LandscapeOpenTask (LandscapeClassLoadTask builds it, starts it and runs its preload).
     */
    fun open(factory: LandscapeInfoFactory): Landscape {
        val info = factory.createLandscapeInfo()
        LandscapeInfoCollection.put(info)
        return openInfo(info.id)
    }

    /**
     * Opens a bundled landscape by its id as the app does: the registry's infos put at the app's
     * start (LandscapeRegistry.registerAll), then LandscapeOpenTask.
     */
    fun open(id: String): Landscape {
        LandscapeRegistry.registerAll()
        return openInfo(id)
    }

    private fun openInfo(id: String): Landscape {
        LandscapeOpenTask(host, id).start()
        idle()
        return host.landscape
    }

    /**
     * The 15th of the given month (Calendar.JANUARY ...) of 2026, at 15:00 local time.
     */
    fun setMonth(month: Int) {
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        c.clear()
        c.set(2026, month, 15)
        momentModel.moment.setLocalDay(c.timeInMillis)
        momentModel.moment.dispatchChanged()
        idle()
    }

    fun setWeather(clouds: String, precipitation: String? = null) {
        val weather = MomentWeather()
        weather.sky.clouds.value = clouds
        weather.sky.precipitation.mode = precipitation
        momentModel.weatherController.setDebugWeather(weather)
        momentModel.apply()
        idle()
    }

    fun dispose() {
        ThreadControllers.unregister(Thread.currentThread())
    }
}
