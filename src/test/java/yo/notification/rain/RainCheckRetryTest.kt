package yo.notification.rain

import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.StartsApp
import stubs.loadHostModel
import stubs.pumpUntil
import stubs.setFixedHome
import stubs.startWorkManager
import stubs.useWeatherServer
import yo.host.YoWindowApplication
import yo.lib.mp.model.server.YoServer
import java.net.ServerSocket

/**
 * The umbrella reminder's morning check, when the weather server can't be reached: the weather
 * load fails, and the check is tried again later.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class)
class RainCheckRetryTest {
    @Test
    fun aFailedWeatherLoadRetriesTheCheck() {
        useWeatherServer()
        val app = RuntimeEnvironment.getApplication()
        startWorkManager()
        loadHostModel()
        // home: a place of the stand-in's where it is now between the morning check (7:00) and
        // the evening (21:00)
        val hourGmt = System.currentTimeMillis() / 3600000
        val placeId = listOf("2409306" to 0, "2172797" to 10).first { (hourGmt + it.second) % 24 in 7..20 }.first
        setFixedHome(placeId)
        // the server goes away, as the debug menu's address of a server that doesn't answer
        YoServer.serverUrl = "http://localhost:${ServerSocket(0).use { it.localPort }}/"

        CheckAlarmReceiver().onReceive(app, Intent(app, CheckAlarmReceiver::class.java))
        val workManager = WorkManager.getInstance(app)
        fun checks() = workManager.getWorkInfosForUniqueWork("rain_check").get()
        pumpUntil { checks().isNotEmpty() }
        val first = checks().map { it.id }.toSet()
        // the check that failed is replaced by a later one
        pumpUntil { checks().any { it.id !in first && it.state == WorkInfo.State.ENQUEUED } }
    }
}
