/*
 * Drives the tile registry, the zoom scaler, the overlay wrapper and the moment builder by hand,
 * with no map or server. Each test builds its own objects, and every tile params shares one
 * moment.
 */
package app.radar.tile

import android.os.Handler
import android.os.Looper
import app.core.BuildConfig
import app.core.TimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers
import rs.weather.radar.foreca.model.CapabilitiesData
import rs.weather.radar.foreca.model.TimesData
import tile.ZoomTileScaler
import tiles.MapTileOverlay

/**
 * The rules the radar's tiles rest on: tile states never fall back from loaded, a tile splits
 * into the tiles of a deeper zoom and back, an overlay is loaded exactly when no tile of it
 * is loading, and the radar's time line opens with the last three hours at half hours.
 */
@RunWith(RobolectricTestRunner::class)
class TileRulesTest {
    /**
     * Every params below shares this moment, so params differ only in x, y and zoom.
     */
    private val moment = TimeMoment(1_700_000_000_000L, RadarLayer.FORECA_EU_RADAR)

    @Test
    fun loadedTileStateIsNotDowngraded() {
        val registry = TileStateRegistry()
        val params = TileParams(3, 5, 4, moment, RadarLayer.FORECA_EU_RADAR)
        registry.setState(params, TileState.LOADING)
        registry.setState(params, TileState.LOADED_HIGH_RES)
        // DEBUG is cleared and a main thread controller is installed only before the refused
        // downgrade; the two upward steps before it run without them.
        BuildConfig.DEBUG = false
        ThreadControllers.mainThreadController = HandlerThreadController(Handler(Looper.getMainLooper()))
        registry.setState(params, TileState.LOADING)
        assertEquals(TileState.LOADED_HIGH_RES, registry.getState(params))
        // low resolution may still be reloaded
        val other = TileParams(4, 5, 4, moment, RadarLayer.FORECA_EU_RADAR)
        registry.setState(other, TileState.LOADED_LOW_RES)
        registry.setState(other, TileState.LOADING)
        assertEquals(TileState.LOADING, registry.getState(other))
    }

    @Test
    fun tileSplitsIntoDeeperZoomAndBack() {
        val params = TileParams(3, 5, 2, moment, RadarLayer.FORECA_EU_RADAR)
        // Going from zoom 2 to zoom 4 is two levels, a factor of 4 each way: x 3 covers 12 to 15
        // and y 5 covers 20 to 23, so there are 4 × 4 = 16 children.
        val children = ZoomTileScaler.splitToZoom(params, 4)
        assertEquals(16, children.size)
        assertEquals(setOf(12, 13, 14, 15), children.map { it.x }.toSet())
        assertEquals(setOf(20, 21, 22, 23), children.map { it.y }.toSet())
        val scaler = ZoomTileScaler()
        for (child in children) {
            // Each child maps back by integer division by 4: for example 15 / 4 = 3 and 23 / 4 =
            // 5.
            val parent = scaler.getParentParams(child, 2)
            assertEquals(3, parent.x)
            assertEquals(5, parent.y)
        }
    }

    @Test
    fun overlayIsLoadedWhenNoTileIsLoading() {
        // FakeOverlay only keeps visibility, so the wrapper's own counting is what is tested.
        val wrapper = TileOverlayWrapper("now", FakeOverlay(), true)
        val first = TileParams(1, 1, 4, moment, RadarLayer.FORECA_EU_RADAR)
        val second = TileParams(2, 1, 4, moment, RadarLayer.FORECA_EU_RADAR)
        wrapper.markTileLoading(first)
        wrapper.markTileLoading(second)
        assertFalse(wrapper.loadedEvent.value)
        // The wrapper counts per tile: one tile finished out of two still leaves it loading.
        wrapper.markTileLoaded(first)
        assertTrue(wrapper.isLoadingTiles())
        wrapper.markTileLoaded(second)
        assertTrue(wrapper.loadedEvent.value)
    }

    @Test
    fun radarTimelineStartsWithThePastHalfHours() {
        // the service's times every 15 minutes from 07:00 GMT, now at 10:00
        val start = TimeUtils.date(2026, 1, 1, 7)
        // Thirty-seven times at 15 minutes span 07:00 to 16:00. current = 12 is the index of 07:00
        // + 12 × 15 min, which is 10:00.
        val available = (0 until 37).map { TimeUtils.formatTime(start + it * 15 * 60_000L) }
        val capabilities = CapabilitiesData()
        capabilities.images = listOf(RadarLayer.FORECA_EU_RADAR, RadarLayer.FORECA_PRECIP_FORECAST_15MIN).map { layer ->
            CapabilitiesData.ImageData().apply {
                name = layer.layerName
                times = TimesData().apply { this.available = available; current = 12 }
            }
        }
        val moments = checkNotNull(MomentBuilder.getTimeline(RadarLayer.FORECA_EU_RADAR, capabilities))
        // The first seven moments are 07:00, 07:30 and on to 10:00, half hours over the past three
        // hours, so the seventh is the live moment.
        assertEquals((0..6).map { start + it * 30 * 60_000L }, moments.take(7).map { it.millis })
        assertTrue(moments[6].isNow)
    }

    @Test
    fun precipTimelineNamesEachTimeOnce() {
        // hourly times from now at 10:00, then one six hours later
        val start = TimeUtils.date(2026, 1, 1, 10)
        // The hours are 0, 1, 2 and 8 after 10:00; the gap up to hour 8 stays as it is, and each
        // time yields exactly one moment.
        val hours = listOf(0L, 1L, 2L, 8L)
        val times = TimesData().apply { available = hours.map { TimeUtils.formatTime(start + it * 3_600_000L) } }
        val moments = MomentBuilder.buildTimeline(RadarLayer.FORECA_PRECIP_FORECAST_15MIN, times)
        assertEquals(hours.map { start + it * 3_600_000L }, moments.map { it.millis })
    }

    /**
     * Only remembers visibility; clearing and removing do nothing.
     */
    private class FakeOverlay : MapTileOverlay {
        private var visible = false

        override fun clearTileCache() {}

        override fun isVisible(): Boolean = visible

        override fun remove() {}

        override fun setVisible(visible: Boolean) {
            this.visible = visible
        }
    }
}
