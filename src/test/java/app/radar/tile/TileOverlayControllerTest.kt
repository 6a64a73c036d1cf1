package app.radar.tile

import android.os.Handler
import android.os.Looper
import app.debug2.Localizer
import app.forecast.ForecaRequestFactory
import app.size.Credentials
import app.weather.foreca.ForecaRetrofitWebClient
import app.weather.foreca.ForecaSession
import maps.CameraPosition2
import maps.GoogleMap2
import maps.LatLng2
import maps.LatLngRegion
import maps.VisibleRegion2
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers
import stubs.StandInServer
import tile.Tile2
import tile.MemoryTileCache
import tiles.MapTileOverlay
import tiles.TileOverlayOptions2
import java.lang.reflect.Proxy

/**
 * The radar's overlays over a map that shows central Europe at zoom 4, against the radar service's
 * stand-in (stubs/radar/server.py): the controller loads the capabilities, shows the live moment,
 * and once its tile is there requests the visible tile of every later moment; above the base zoom
 * a scaled tile is replaced by the tile of its own zoom once the map is idle; loaded tiles outlast
 * the screen in the cache.
 */
@RunWith(RobolectricTestRunner::class)
class TileOverlayControllerTest {
    private val overlays = ArrayList<Pair<TileOverlayOptions2, BooleanArray>>()
    private var zoom = 4
    private var region = LatLngRegion(LatLng2(44.0, 5.0), LatLng2(52.0, 17.0))
    /** The tile in view, as x, y. */
    private var tileInView = intArrayOf(8, 5)

    /** The map's part: the camera, the visible region and the overlays it draws. */
    private val map = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GoogleMap2::class.java)) { _, method, args ->
        when (method.name) {
            "getCameraPosition" -> CameraPosition2(LatLng2(48.0, 11.0), zoom.toFloat())
            "getVisibleRegion" -> VisibleRegion2(region, region.northeast, region.northeast, region.southwest, region.southwest)
            "getUISettings" -> Proxy.newProxyInstance(javaClass.classLoader, arrayOf(maps.UiSettings::class.java)) { _, _, _ -> null }
            "isInvisibleOverlayTileLoadAllowed", "getSupportsSettingMinMaxZoom" -> true
            "getOnMapReady" -> Signal<Boolean>()
            "getMaxZoom", "getMinZoom" -> 4
            "addTileOverlay" -> {
                val options = args[0] as TileOverlayOptions2
                val visible = booleanArrayOf(options.visible)
                overlays.add(options to visible)
                object : MapTileOverlay {
                    override fun clearTileCache() {}
                    override fun isVisible() = visible[0]
                    override fun remove() {}
                    override fun setVisible(shown: Boolean) {
                        visible[0] = shown
                    }
                }
            }
            else -> if (method.returnType == Boolean::class.javaPrimitiveType) false else null
        }
    } as GoogleMap2

    @Test
    fun liveMomentShownAndLaterMomentsTilesRequested() {
        val controller = startController()
        val moments = controller.getMoments()
        assertTrue(moments.size > 1)

        val now = moments.indexOfFirst { it.isNow }
        waitUntil {
            moments.subList(now, moments.size).all { moment ->
                MemoryTileCache.get(TileParams(8, 5, 4, moment, moment.api))?.isLoaded() == true
            }
        }
        val live = moments[now]
        controller.dispose()
        // the loaded tiles outlast the screen: the next one finds them in the cache
        TileOverlayController(map, LocationCategory.EU, 1, controller.requestFactory).dispose()
        assertTrue(MemoryTileCache.get(TileParams(8, 5, 4, live, live.api))?.isLoaded() == true)
    }

    @Test
    fun scaledTileIsReplacedByItsOwnTileWhenIdle() {
        zoom = 5
        region = LatLngRegion(LatLng2(48.0, 11.0), LatLng2(48.1, 11.1))
        tileInView = intArrayOf(16, 11)
        val controller = startController()
        val live = controller.getMoments().first { it.isNow }
        val params = TileParams(16, 11, 5, live, live.api)
        // above the base zoom the map's tile is first scaled from the base zoom's tile
        waitUntil { MemoryTileCache.get(params)?.isLoaded() == true && !controller.anyOverlayLoading() }
        assertFalse(MemoryTileCache.get(params)!!.params.isHighRes)
        controller.performWhenIdle()
        waitUntil { MemoryTileCache.get(params)?.params?.isHighRes == true }
        controller.dispose()
    }

    private fun startController(): TileOverlayController {
        MemoryTileCache.removeTiles(object : MemoryTileCache.Filter {
            override fun accepts(tileData: Tile2) = true
        })
        ThreadControllers.mainThreadController = HandlerThreadController(Handler(Looper.getMainLooper()))
        Localizer.systemLocale = "en"
        Localizer.locale = "en"
        Credentials.setCredentials(BASE_URL, "user", "password")
        val session = ForecaSession(ForecaRetrofitWebClient(BASE_URL))
        val controller = TileOverlayController(map, LocationCategory.EU, 1, ForecaRequestFactory(session, false))
        var ready = false
        controller.timeMomentsReady.add { ready = true }
        controller.showOverlays()
        waitUntil { ready }
        return controller
    }

    /** Pumps the main looper and lets the map draw its visible overlays, as the map view does. */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            for ((options, visible) in ArrayList(overlays)) {
                if (visible[0]) options.tileSource.getTile(tileInView[0], tileInView[1], zoom)
            }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    companion object {
        private const val BASE_URL = "http://localhost:8712/"

        @BeforeClass
        @JvmStatic
        fun startServer() = StandInServer.start("stubs/radar/server.py", 8712)
    }
}
