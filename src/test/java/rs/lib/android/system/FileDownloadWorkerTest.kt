package rs.lib.android.system

import android.os.Handler
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.core.AppHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers
import stubs.StandInServer
import stubs.startWorkManager
import java.io.File

/**
 * The file download worker, run by WorkManager as the app starts it (the manifest's start-up
 * provider), fetches its file from a server (the weather server's stand-in) into the directory
 * asked for and succeeds.
 */
@RunWith(RobolectricTestRunner::class)
class FileDownloadWorkerTest {
    private val mainController = HandlerThreadController(Handler(Looper.getMainLooper()))

    @After
    fun tearDown() {
        ThreadControllers.unregister(Looper.getMainLooper().thread)
    }

    @Test
    fun aDownloadRequestRunsToItsFile() {
        val context = RuntimeEnvironment.getApplication()
        AppHolder.application = context
        ThreadControllers.register(mainController, Looper.getMainLooper().thread)
        ThreadControllers.mainThreadController = mainController
        startWorkManager()
        val dir = File(context.cacheDir, "downloads")
        // The file is expected in dir under the URL's last path segment, showcase, as the final
        // assertion checks.
        val request = FileDownloadWorker.createWorkRequest("http://localhost:$PORT/api/showcase", dir).build()
        val workManager = WorkManager.getInstance(context)
        workManager.enqueue(request)
        // The test allows 20 s of real time; check throws with the current state, so a stalled
        // worker fails the test instead of hanging it.
        val end = System.currentTimeMillis() + 20000
        var state = workManager.getWorkInfoById(request.id).get().state
        while (!state.isFinished) {
            check(System.currentTimeMillis() < end) { "timed out in $state" }
            // Each round runs what is queued on the main looper, gives the background threads 10
            // ms of real time, then reads the state again.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
            state = workManager.getWorkInfoById(request.id).get().state
        }
        assertEquals(WorkInfo.State.SUCCEEDED, state)
        assertTrue(File(dir, "showcase").length() > 0)
    }

    companion object {
        private const val PORT = 8707

        /**
         * JUnit calls a BeforeClass method only if it is static, so the companion function needs
         * JvmStatic.
         */
        @org.junit.BeforeClass
        @JvmStatic
        fun startServer() = StandInServer.start("stubs/yoserver/server.py", PORT)
    }
}
