package app.building

import android.os.Handler
import android.os.Looper
import app.americana.AmericanaLandscape
import app.core.AppHolder
import app.graphics.math.SoundManager
import app.landscape.core.FontManager
import app.landscape.core.LandscapeItem
import app.landscape.organizer.MpFbTextureAtlas
import app.observable.LandscapeContext
import app.pelsaLix.StationLandscape
import app.task.DobTreeLoader
import app.valley.ValleyLandscape
import app.village2.VillageTwoLandscape
import com.google.flatbuffers.FlatBufferBuilder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.BaseTexture
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Manager
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureLoaders
import rs.lib.mp.pixi.TextureRegion
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers
import yo.lib.gl.effects.building.lights.BuildingLights
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.gl.landscape.core.LandscapeInfoFactory
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.ServerLocationInfo
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The town side's landscapes, each opened on a landscape host for Tokyo as the app opens one:
 * night darkens their ground, and the town's building lights its windows at night only.
 */
@RunWith(RobolectricTestRunner::class)
class TownLandscapesTest {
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
        host = LandscapeHost(LandscapeContext(renderer, momentModel, SoundManager("sounds")))
        stage.addChild(host)
        host.setSize(800f, 600f)
        idle()
    }

    @After
    fun tearDown() {
        ThreadControllers.unregister(Thread.currentThread())
    }

    /**
     * The sky's textures as the core repository holds them once loaded (GL does not run here).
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
        val atlasTask = TextureAtlasLoadTask(renderer, "landscape/sky/sky", 4)
        val atlas = TextureAtlas(texture(), DobTreeLoader.parse(b.sizedByteArray(), "FbTextureAtlas") as MpFbTextureAtlas)
        TextureAtlasLoadTask::class.java.getDeclaredField("atlas").apply { isAccessible = true }.set(atlasTask, atlas)
        repo.skyAtlasTask = atlasTask
        repo.starTextureTask = TextureLoaders.loadFromPath(renderer, "landscape/sky/star.png", texture())
        repo.overcastTextureTask = TextureLoaders.loadFromPath(renderer, "landscape/sky/oc1.png", texture())
    }

    private fun idle() {
        repeat(5) { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun setHour(hour: Float) {
        momentModel.moment.setLocalRealHour(hour)
        idle()
    }

    /**
     * Builds the landscape from its info and puts it on the host, as LandscapeClassLoadTask does.
     */
    private fun open(id: String, builder: () -> Landscape): Landscape {
        val info = LandscapeInfoFactory(builder, """{name: "$id", type: "plugin", id: "$id",
            width: "1200", height: "1200", horizonLevel: "852"}""").createLandscapeInfo()
        val landscape = checkNotNull(info.landscapeBuilder)() as Landscape
        landscape.start5(host.context, info)
        landscape.createPreloadTask().start()
        idle()
        host.landscape = landscape
        idle()
        return landscape
    }

    private fun groundBrightness(landscape: Landscape): Float {
        val ct = checkNotNull(landscape.getLandscapeView().parts.children.first { it.name == "ground" || it.dob?.name == "ground" }.dob).requestColorTransform()
        return ct[0] + ct[1] + ct[2]
    }

    @Test
    fun eachLandscapeOpensAndItsGroundDarkensAtNight() {
        val builders = mapOf<String, () -> Landscape>(
            "com.yowindow.town" to { TownLandscape() },
            "com.yowindow.americana" to { AmericanaLandscape() },
            "com.yowindow.station" to { StationLandscape() },
            "com.yowindow.valley" to { ValleyLandscape() },
            "com.yowindow.village2" to { VillageTwoLandscape() },
        )
        for ((id, builder) in builders) {
            val landscape = open(id, builder)
            assertEquals(id, landscape.getInfo()?.id)
            assertTrue(landscape.isAttached())
            setHour(12f)
            val noon = groundBrightness(landscape)
            setHour(0f)
            assertTrue("$id: the ground at midnight is darker than at noon", groundBrightness(landscape) < noon / 2)
        }
    }

    @Test
    fun theTownLightsItsWindowsAtNightOnly() {
        val landscape = open("com.yowindow.town") { TownLandscape() }
        val lights = findLights(landscape)
        val sheet = lights.windowSheet
        assertTrue(sheet.windowCount > 100)
        fun litCount() = (0 until sheet.windowCount).count { sheet.isWindowLit(it) }
        setHour(12f)
        assertEquals(0, litCount())
        setHour(20f)
        val evening = litCount()
        assertTrue("$evening of ${sheet.windowCount} windows lit in the evening", evening > sheet.windowCount / 2)
        setHour(3f)
        assertTrue("fewer windows lit at 3 am (${litCount()}) than in the evening ($evening)", litCount() < evening)
    }

    private fun findLights(landscape: Landscape): BuildingLights {
        fun find(container: DisplayObjectContainer): BuildingLights? {
            for (child in container.children) {
                if (child is BuildingLights) return child
                if (child is DisplayObjectContainer) find(child)?.let { return it }
            }
            return null
        }
        return checkNotNull(find(landscape))
    }
}
