package app.notify

import app.wallpaper.NotificationOptions
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StartsApp
import stubs.loadHostModel
import stubs.startProviders
import stubs.useWeatherServer
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.ServerLocationInfo

/**
 * The new-landscapes notice follows its own switch: with it off (the temperature notification
 * on), a change of the home's info with a landscape not yet told of leaves the landscape untold.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class)
class LandscapeNotificationTest {
    @Test
    fun theSwitchOffHoldsTheNotice() {
        useWeatherServer()
        startProviders()
        loadHostModel()
        NotificationOptions.setLandscapeNotificationEnabled(false)
        // The landscape's id is built from the same short id that the home's landscape item gives
        // below, so both refer to one landscape.
        val landscape = LandscapeInfo(LandscapeServer.resolvePhotoLandscapeUrl("4242"))
        landscape.isNotified = false
        LandscapeInfoCollection.put(landscape)
        val home = LocationInfoCollection.get(YoModel.locationManager.resolveHomeId())
        // Replacing landscapeItems with a one-item array makes 4242 the only landscape the home's
        // server info names.
        home.serverInfo.landscapeItems = arrayOf(ServerLocationInfo.LandscapeItem().apply { shortId = "4242" })
        // requestDelta and then apply make the change to the home's info that the notice would
        // follow.
        home.requestDelta()
        home.apply()
        assertFalse(landscape.isNotified)
    }
}
