/*
 * Starts the app, lets its startup work finish and then forgets the services that startup began.
 * This way the only service started afterwards comes from the boot broadcast handled by
 * BootReceiver.
 */
package yo.widget

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StartsApp
import yo.host.YoWindowApplication
import yo.host.service.OngoingNotificationService

/**
 * Boot brings the background work back: the boot broadcast, delivered as Android delivers it,
 * starts the ongoing notification's service again.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class)
class BootReceiverTest {
    @Test
    fun bootStartsTheOngoingNotificationServiceAgain() {
        val app = RuntimeEnvironment.getApplication()
        // Runs the work posted during application startup, which may itself start services.
        shadowOf(Looper.getMainLooper()).idle()
        // Without this, a service started at startup would hide whether boot started it.
        shadowOf(app).clearStartedServices()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val started = shadowOf(app).nextStartedService
        // The started intent names an explicit component, so its class name identifies the
        // service.
        assertEquals(OngoingNotificationService::class.java.name, started.component!!.className)
    }
}
