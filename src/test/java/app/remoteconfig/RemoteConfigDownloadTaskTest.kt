package app.remoteconfig

import android.os.Looper
import app.prompt.SystemContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's start loads the remote config (HostLoadTask adds RemoteConfigDownloadTask over the
 * host's RemoteConfigController): the in-app defaults are what the app then reads.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigDownloadTaskTest {
    /** The system context is the process's single one: the next test class starts without it. */
    @After
    fun releaseSystemContext() {
        val field = SystemContext::class.java.getDeclaredField("instance")
        field.isAccessible = true
        field.set(null, null)
    }

    @Test
    fun startLoadsTheInAppDefaultsAndRecordsTheFetchAttempt() {
        SystemContext.initialize(RuntimeEnvironment.getApplication())
        val controller = RemoteConfigController(FirebaseRemoteConfigProvider())
        assertTrue(controller.shouldFetch())

        val task = RemoteConfigDownloadTask(controller)
        task.start()
        for (i in 0 until 50) {
            if (task.isFinished) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        assertTrue(task.isFinished)
        assertEquals("http://localhost:8712/", controller.getString("foreca_radar_base_url"))
        // the fetch ran now, so the next start doesn't fetch again within the hour
        assertFalse(controller.shouldFetch())
    }
}
