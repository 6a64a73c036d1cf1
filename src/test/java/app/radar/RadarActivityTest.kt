package app.radar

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
import org.robolectric.annotation.Config
import stubs.StandInServer
import stubs.StartsApp
import stubs.mainFragment
import stubs.pumpUntil
import stubs.startMainScreen
import tile.TileCache2
import yo.host.YoWindowApplication
import yo.app.R
import yo.radar.RadarActivity
import yo.radar.view.TimeLineSeekBar

/**
 * The radar, opened from the main screen as the app opens it, against the weather and radar
 * services' stand-ins (stubs/yoserver, stubs/radar; the radar's address is the remote-config
 * default foreca_radar_base_url): the map opens on the home location, and the tile under it, at
 * the live moment, is loaded from the radar service; a tap on the time line's first moment shows
 * that moment, and the weather cells above the time line show.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
@Category(StartsApp::class)
class RadarActivityTest {
    @Test
    fun opensOnTheHomeLocationAndLoadsItsTilesFromTheRadarService() {
        StandInServer.start("stubs/radar/server.py", 8712)
        val main = startMainScreen()
        val mainFragment = mainFragment(main)!!
        val home = checkNotNull(mainFragment.getHomeLocationInfo())

        mainFragment.openRadar()
        val radar = Robolectric.buildActivity(RadarActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup()
        val fragment = radar.get().supportFragmentManager.fragments.first { it is RadarFragment } as RadarFragment
        val cells = fragment.myWeatherCellsController
        pumpUntil { runCatching { cells.location.id }.isSuccess }
        assertEquals(home.id, cells.location.id)
        // the map opens at zoom 6 centred on the location: the tile under it is in view
        val position = LatLng2(home.earthPosition.latitude.toDouble(), home.earthPosition.longitude.toDouble())
        val coord = TileMath.range(LatLngRegion(position, position), 6).first
        val live = cells.overlayController.getMoments().first { it.isNow }
        val params = TileParams(coord, live, live.api)
        pumpUntil { TileCache2.get(params)?.isLoaded() == true }
        // a PNG, as the radar service draws it
        assertArrayEquals(byteArrayOf(-119, 80, 78, 71), TileCache2.get(params)!!.bytes.copyOf(4))

        // a tap on the time line's first moment, away from the live one, shows that moment's time
        val moments = cells.overlayController.getMoments()
        assertTrue(moments.indexOf(live) > 0)
        val timeLine = fragment.myControlBar.timeLineSeekBar
        timeLine.startDrag()
        timeLine.setProgress(0)
        val badge = fragment.requireView().findViewById<TextView>(R.id.portrait_time_badge)
        assertEquals(TimeLineSeekBar.formatTime(TimeUtils.gmtToLocal(moments[0].millis, home.timeZone)), badge.text.toString())
        // the weather cells above the time line load from the weather service and show
        pumpUntil { timeLine.state == TimeLineSeekBar.State.LOADED && timeLine.weatherCellsBar.height > 0 }
    }
}
