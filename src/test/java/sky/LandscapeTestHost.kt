package sky

import android.os.Handler
import android.os.Looper
import app.core.AppHolder
import app.graphics.math.SoundManager
import app.landscape.core.FontManager
import app.landscape.core.LandscapeItem
import app.landscape.organizer.MpFbTextureAtlas
import app.observable.LandscapeContext
import app.task.DobTreeLoader
import com.google.flatbuffers.FlatBufferBuilder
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
import yo.lib.mp.model.weather.MomentWeather
import java.util.Calendar
import java.util.TimeZone

/**
 * A landscape host for Tokyo on a stage that does not draw (GL does not run under Robolectric),
 * with the sky's textures as the core repository holds them once loaded. dispose() after the test.
 */
class LandscapeTestHost {
    private class TestRenderer : RenderStage("test") {
        override fun createManager() = Manager(this)
        override fun onInit() {}
        override fun needsRender() = false
    }

    private class TestStage(renderer: RenderStage) : CoreStage(renderer) {
        override fun doCreateFontManager(): FontManager = object : FontManager() {
            override fun createTexture(item: LandscapeItem): TextureRegion = throw UnsupportedOperationException()
        }
    }

    val momentModel: MomentModel
    val host: LandscapeHost

    init {
        AppHolder.application = RuntimeEnvironment.getApplication()
        val controller = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllers.register(controller, Thread.currentThread())
        ThreadControllers.mainThreadController = controller

        val renderer = TestRenderer()
        val stage = TestStage(renderer)
        renderer.stage = stage
        loadSkyTextures(renderer, stage.coreTexturesRepo)

        val json = """{"id": "1850147", "name": "Tokyo", "path": "1861060/1850144", "latitude": "35.69",
            "longitude": "139.69", "e_time_zone": "+09:00"}"""
        LocationInfoCollection.put(LocationInfo(ServerLocationInfo(Json.parseToJsonElement(json).jsonObject)))
        val location = Location(LocationManager(), "test")
        location.select("1850147")
        momentModel = MomentModel(location, "test")
        host = LandscapeHost(LandscapeContext(renderer, momentModel, SoundManager("sounds")))
        stage.addChild(host)
        host.setSize(800f, 600f)
        idle()
    }

    /**
     * The sky's atlas (moon and sun regions), the stars and the overcast.
     */
    private fun loadSkyTextures(renderer: RenderStage, repo: CoreTexturesRepo) {
        val b = FlatBufferBuilder()
        val names = listOf("moon_back", "crown") + (0..15).map { "moon_phase_" + it.toString().padStart(2, '0') }
        val regions = names.map { name ->
            val offsets = listOf(name, "0", "0", "8", "8").map { b.createString(it) }
            b.startTable(offsets.size)
            offsets.forEachIndexed { i, o -> b.addOffset(i, o, 0) }
            b.endTable()
        }.toIntArray()
        val vector = b.createVectorOfTables(regions)
        b.startTable(1)
        b.addOffset(0, vector, 0)
        b.finish(b.endTable())
        fun texture() = BaseTexture(renderer.manager, 0).also { renderer.manager.register(it) }
        val texture = texture()
        val atlasTask = TextureAtlasLoadTask(renderer, "landscape/sky/sky", 4)
        // GL does not run here: the atlas is handed to the task as its load would leave it.
        val atlas = TextureAtlas(texture, DobTreeLoader.parse(b.sizedByteArray(), "FbTextureAtlas") as MpFbTextureAtlas)
        TextureAtlasLoadTask::class.java.getDeclaredField("atlas").apply { isAccessible = true }.set(atlasTask, atlas)
        repo.skyAtlasTask = atlasTask
        repo.starTextureTask = TextureLoaders.loadFromPath(renderer, "landscape/sky/star.png", texture())
        repo.overcastTextureTask = TextureLoaders.loadFromPath(renderer, "landscape/sky/oc1.png", texture())
    }

    fun idle() {
        repeat(5) { shadowOf(Looper.getMainLooper()).idle() }
    }

    fun setHour(hour: Float) {
        momentModel.moment.setLocalRealHour(hour)
        idle()
    }

    /**
     * Builds the landscape from its bundled info and puts it on the host, as
     * LandscapeClassLoadTask does (builder, start5, preload).
     */
    fun open(factory: LandscapeInfoFactory): Landscape {
        val info = factory.createLandscapeInfo()
        val landscape = checkNotNull(info.landscapeBuilder)() as Landscape
        landscape.start5(host.context, info)
        landscape.createPreloadTask().start()
        idle()
        host.landscape = landscape
        idle()
        return landscape
    }

    /**
     * The 15th of the given month (Calendar.JANUARY ...) of 2026, at 15:00 local time.
     */
    fun setMonth(month: Int) {
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        c.clear()
        c.set(2026, month, 15)
        momentModel.moment.setLocalDay(c.timeInMillis)
        momentModel.apply()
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
