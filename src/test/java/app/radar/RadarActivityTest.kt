package app.radar

import android.os.Looper
import android.widget.TextView
import app.core.TimeUtils
import app.radar.tile.TileParams
import maps.LatLng2
import maps.LatLngRegion
import maptile.TileMath
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.StandInServer
import stubs.StartsApp
import stubs.mainFragment
import stubs.openOverflowMenu
import stubs.pumpUntil
import stubs.startMainScreen
import tile.MemoryTileCache
import yo.activity.MainActivity
import yo.host.YoWindowApplication
import yo.app.R
import yo.lib.mp.model.location.LocationInfo
import yo.radar.RadarActivity
import yo.radar.view.TimeLineSeekBar

/**
 * The radar, opened from the main screen's overflow menu as a user opens it, against the weather
 * and radar services' stand-ins (stubs/yoserver, stubs/radar; the radar's address and the flags
 * that offer it are remote-config defaults), for a European home: the menu offers Radar, the map
 * opens on the home location, and the tile under it, at the live moment, is loaded from the radar
 * service; a tap on the time line's first moment shows that moment, and the weather cells above
 * the time line show the home forecast's icons.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
@Category(StartsApp::class)
class RadarActivityTest {
    @Test
    fun opensOnTheHomeLocationAndLoadsItsTilesFromTheRadarService() {
        val main = startMainScreen()
        val home = checkNotNull(mainFragment(main)!!.getHomeLocationInfo())
        val fragment = openRadarFromMenu(main)
        val cells = fragment.myWeatherCellsController
        assertEquals(home.id, cells.location.id)
        val live = awaitHomeTile(fragment, home)

        // a tap on the time line's first moment, away from the live one, shows that moment's time
        val moments = cells.overlayController.getMoments()
        assertTrue(moments.indexOf(live) > 0)
        val timeLine = fragment.myControlBar.timeLineSeekBar
        timeLine.startDrag()
        timeLine.setProgress(0)
        val badge = fragment.requireView().findViewById<TextView>(R.id.portrait_time_badge)
        assertEquals(TimeLineSeekBar.formatTime(TimeUtils.gmtToLocal(moments[0].millis, home.timeZone)), badge.text.toString())
        // the weather cells above the time line load from the weather service and show its icons
        pumpUntil { timeLine.state == TimeLineSeekBar.State.LOADED && timeLine.weatherCellsBar.cells.any { !it.isZero() } }
    }
}

/**
 * Opens the radar as a user does: the header's more button, then the overflow menu's Radar item
 * (which must be offered, under that title); gives back the radar's fragment once the radar
 * service's time line is in.
 */
internal fun openRadarFromMenu(main: ActivityController<MainActivity>): RadarFragment {
    StandInServer.start("stubs/radar/server.py", 8712)
    val list = openOverflowMenu(main)
    val position = (0 until list.adapter.count).first { list.adapter.getItemId(it) == 12L }
    val row = list.adapter.getView(position, null, list)
    assertEquals("Radar", row.findViewById<TextView>(R.id.title).text.toString())
    list.performItemClick(row, position, 12L)
    shadowOf(Looper.getMainLooper()).idle()
    val radar = Robolectric.buildActivity(RadarActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup()
    val fragment = radar.get().supportFragmentManager.fragments.first { it is RadarFragment } as RadarFragment
    pumpUntil { runCatching { fragment.myWeatherCellsController.location.id }.isSuccess }
    return fragment
}

/**
 * Runs until the radar's tile under the home location (the map opens at zoom 6 centred on it), at
 * the live moment, is loaded from the radar service, a PNG as the service draws it; gives back the
 * live moment.
 */
internal fun awaitHomeTile(fragment: RadarFragment, home: LocationInfo): app.radar.tile.TimeMoment {
    val position = LatLng2(home.earthPosition.latitude.toDouble(), home.earthPosition.longitude.toDouble())
    val coord = TileMath.range(LatLngRegion(position, position), 6).first
    val live = fragment.myWeatherCellsController.overlayController.getMoments().first { it.isNow }
    val params = TileParams(coord, live, live.api)
    pumpUntil { MemoryTileCache.get(params)?.isLoaded() == true }
    assertArrayEquals(byteArrayOf(-119, 80, 78, 71), MemoryTileCache.get(params)!!.bytes.copyOf(4))
    return live
}
