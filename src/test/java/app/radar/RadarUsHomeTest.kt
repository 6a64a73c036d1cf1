package app.radar

import app.radar.tile.RadarLayer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StartsApp
import stubs.mainFragment
import stubs.pumpUntil
import stubs.startMainScreen
import yo.host.YoWindowApplication
import yo.radar.view.TimeLineSeekBar

/**
 * The radar for a US home (the stand-in's Los Angeles), opened from the overflow menu: the menu
 * offers Radar, and the radar shows the North American radar layer, which the radar service
 * serves: its time line is in and the tile under the home is loaded from the service.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
@Category(StartsApp::class)
class RadarUsHomeTest {
    @Test
    fun usHomeGetsTheServedRadarLayer() {
        val main = startMainScreen(home = "gn:5368361")
        val home = checkNotNull(mainFragment(main)!!.getHomeLocationInfo())
        val fragment = openRadarFromMenu(main)
        val live = awaitHomeTile(fragment, home)
        assertEquals(RadarLayer.FORECA_NA_RADAR, live.api)
        pumpUntil { fragment.myControlBar.timeLineSeekBar.state == TimeLineSeekBar.State.LOADED }
    }
}
