package yo.lib.mp.model

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.loadModel
import rs.lib.mp.thread.ThreadControllers
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.server.YoServer

/**
 * The model's start-up load on a first launch: locations (the default one added), landscapes,
 * options, first-launch handling and the servers' setup.
 */
@RunWith(RobolectricTestRunner::class)
class YoModelLoadTest {

    @After
    fun release() {
        ThreadControllers.unregister(Looper.getMainLooper().thread)
        // the set-up servers ask for a locale from then on: later tests start from the default
        YoServer.version = 0
    }

    @Test
    fun firstLaunchLoadsTheModel() {
        val task = loadModel()
        assertTrue(task.isSuccess)
        assertTrue(YoModel.isLoaded())
        assertTrue(LocationInfoCollection.getOrNull("gn:2640729") != null)
        // no home known yet: the default location, in the ids' normalized form
        assertEquals("gn:2640729", YoModel.locationManager.resolveHomeId())
        assertTrue(GeneralOptions.installVersion != null)
        assertEquals("test-client", YoServer.clientId)
    }
}
