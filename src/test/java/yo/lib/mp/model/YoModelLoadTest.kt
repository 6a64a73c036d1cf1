package yo.lib.mp.model

import android.os.Handler
import android.os.Looper
import app.core.AppHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.server.YoServer
import java.time.Duration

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
        AppHolder.application = RuntimeEnvironment.getApplication()
        val main = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllers.mainThreadController = main
        ThreadControllers.register(main, Looper.getMainLooper().thread)
        GeneralSettings.setClientId("test-client")
        // the host registers the native landscapes here
        YoModel.landscapeRepo.loadNativeLandscapeInfos = {}

        val task = YoModel.requestAccess()
        task.start()
        val end = System.currentTimeMillis() + 20000
        while (!task.isFinished) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        assertTrue(task.isSuccess)
        assertTrue(YoModel.isLoaded())
        assertTrue(LocationInfoCollection.getOrNull("gn:2640729") != null)
        assertTrue(GeneralOptions.installVersion != null)
        assertEquals("test-client", YoServer.clientId)
    }
}
