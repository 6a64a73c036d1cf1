/*
 * Queues a one-time WeatherUpdateWorker request, a day out, under the unique name
 * "temperature_change_check" before the host model loads. It then sets the
 * background-work-disabled flag, loads the host and waits until that request's state turns
 * CANCELLED.
 */
package yo.notification.temperatureleap

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.prompt.DisplayFlags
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
import java.util.concurrent.TimeUnit

/**
 * With background work disabled, the host's start cancels the temperature-leap check that an
 * earlier run queued (the chain's weather step, under the chain's unique name).
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class)
class BackgroundWorkDisabledTest {
    @Test
    fun theQueuedLeapCheckIsCancelled() {
        useWeatherServer()
        startWorkManager()
        val workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        // The day's delay keeps the request ENQUEUED instead of running, so only a cancellation
        // can move it to CANCELLED.
        val queued = OneTimeWorkRequest.Builder(WeatherUpdateWorker::class.java).setInitialDelay(1, TimeUnit.DAYS).build()
        // With KEEP, the request takes the name only if no unfinished work holds it; a freshly
        // started WorkManager has none.
        workManager.beginUniqueWork("temperature_change_check", ExistingWorkPolicy.KEEP, queued).enqueue()
        // The flag is set before loadHostModel, because the cancellation is expected during the
        // host's start.
        DisplayFlags.backgroundWorkDisabled = true
        loadHostModel()
        pumpUntil { workManager.getWorkInfoById(queued.id).get().state == WorkInfo.State.CANCELLED }
    }
}
