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
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.BaseTexture
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Manager
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureLoaders
import rs.lib.mp.pixi.TextureRegion
import rs.lib.mp.task.Task2
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers
import sky2.ClassicSky
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.ServerLocationInfo
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.MomentWeather

/**
 * The default landscape, the sky, shown by a landscape host for Tokyo: its sky follows the time
 * of day and the weather, and its parts attach and detach with it.
 */
@RunWith(RobolectricTestRunner::class)
class SkyLandscapeTest {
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

    private lateinit var momentModel: MomentModel
    private lateinit var host: LandscapeHost

    @Before
    fun setUp() {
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
        val context = LandscapeContext(renderer, momentModel, SoundManager("sounds"))
        host = LandscapeHost(context)
        stage.addChild(host)
        host.setSize(800f, 600f)
        idle()
    }

    @After
    fun tearDown() {
        ThreadControllers.unregister(Thread.currentThread())
    }

    /**
     * The sky's textures as the core repository holds them once loaded: its atlas (moon and sun
     * regions), the stars and the overcast.
     */
    private fun loadSkyTextures(renderer: RenderStage, repo: yo.lib.mp.gl.core.CoreTexturesRepo) {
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

    private fun idle() {
        repeat(5) { shadowOf(Looper.getMainLooper()).idle() }
    }

    private val sky: ClassicSky
        get() = host.landscape.getLandscapeView().sky.getSky()

    private fun setHour(hour: Float) {
        momentModel.moment.setLocalRealHour(hour)
        idle()
    }

    private val zenithBrightness: Float
        get() = ColorUtil.brightness(sky.skyModel.colorPoints[0].color)

    @Test
    fun nightDarkensTheSkyAndBringsOutTheStars() {
        assertTrue(host.landscape is SkyLandscape)
        setHour(12f)
        val noon = zenithBrightness
        assertTrue(sky.skyModel.isSunVisible)
        setHour(0f)
        assertTrue("zenith at midnight ($zenithBrightness) is darker than at noon ($noon)", zenithBrightness < noon / 2)
        assertFalse(sky.skyModel.isSunVisible)
        assertFalse(sky.skyModel.isStarsHidden())
    }

    @Test
    fun anOvercastSkyCoversTheSkyAndHidesTheSun() {
        setHour(12f)
        val overcast = sky.getChildByName("overcast") as DisplayObjectContainer
        assertFalse(overcast.children[0].isVisible)

        val weather = MomentWeather()
        weather.sky.clouds.value = "overcast"
        momentModel.weatherController.setDebugWeather(weather)
        momentModel.apply()
        idle()

        assertEquals(1f, overcast.children[0].alpha, 0f)
        assertTrue(overcast.children[0].isVisible)
        assertFalse(sky.skyModel.isSunVisible)
    }

    private class MarkerPart(name: String, private val preloadTask: Task2? = null) : LandscapePart(name) {
        override fun doCreateDob() = Quad()
        override fun doCreatePreloadTask() = preloadTask
    }

    @Test
    fun partsAttachToAnAttachedLandscapeOncePreloadedAndDetachWithIt() {
        val parts = host.landscape.getLandscapeView().parts
        val ready = MarkerPart("ready")
        parts.add(ready)
        assertTrue(ready.isAttached)
        val readyDob = checkNotNull(ready.dob)
        assertTrue(readyDob.isOnStage())

        val preload = object : Task2() {
            override fun doStart() {}
        }
        val loading = MarkerPart("loading", preload)
        parts.add(loading)
        assertFalse(loading.isAttached)
        preload.start()
        preload.done()
        idle()
        assertTrue(loading.isAttached)

        host.landscape.detach()
        assertFalse(ready.isAttached)
        assertFalse(loading.isAttached)
        assertFalse(readyDob.isOnStage())
    }
}
