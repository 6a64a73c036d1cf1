package yo.lib.mp.model.landscape

import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.StartsApp
import stubs.loadHostModel
import stubs.pumpUntil
import stubs.startWorkManager
import stubs.useWeatherServer
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import java.io.File

/**
 * The "#random" landscape on screen asks for its next landscape: the worker, run by WorkManager,
 * has the landscape server (the stand-in, through the server-address setting) pick one other
 * than the current, fetches its manifest, tells the random controller, and its files come into
 * the landscape cache.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class)
class DownloadRandomLandscapeWorkerTest {
    @Test
    fun theNextRandomLandscapeIsPickedAndFetched() {
        useWeatherServer()
        startWorkManager()
        loadHostModel()
        val controller = YoModel.landscapeManager.randomController
        // the "#random" landscape is seen (StartupController): with no next one ready, one is asked for
        controller.seeCurrent()
        pumpUntil { controller.nextId != null }
        assertNotEquals(controller.currentId, controller.nextId)
        val dir = LandscapeServer.getLandscapeDirForRemoteLandscape(controller.nextId!!).native
        pumpUntil { File(dir, "photo.jpg").exists() && File(dir, "mask.png").exists() }
        val workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        pumpUntil { workManager.getWorkInfosForUniqueWork("random_landscape_download").get().single().state == WorkInfo.State.SUCCEEDED }
    }
}
