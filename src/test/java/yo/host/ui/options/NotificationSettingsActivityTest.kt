/*
 * Runs the notification settings activity on Robolectric with the real application. The weather
 * server, the providers and the host model are set up first. The activity is then built and pumped
 * until its preference fragment exists. The "show" switch is clicked twice, and between the clicks
 * the test reads the stored option and drains the application's queue of started services.
 */
package yo.host.ui.options

import android.os.Looper
import androidx.preference.SwitchPreferenceCompat
import app.wallpaper.NotificationOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StartsApp
import stubs.loadHostModel
import stubs.pumpUntil
import stubs.startProviders
import stubs.useWeatherServer
import yo.host.YoWindowApplication
import yo.host.service.OngoingNotificationService

/**
 * The notification settings, opened as the settings open them: a tap on the ongoing
 * notification's switch turns it off, another turns it on again and starts its service.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class)
class NotificationSettingsActivityTest {
    @Test
    fun theOngoingNotificationSwitchGoesOffAndOn() {
        useWeatherServer()
        startProviders()
        loadHostModel()
        val activity = Robolectric.buildActivity(NotificationSettingsActivity::class.java).setup().get()
        pumpUntil { activity.isReady && activity.currentFragment != null }
        // Lets work posted to the main looper run before the fragment's preferences are looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.currentFragment as NotificationSettingsActivity.NotificationSettingsFragment
        val show = checkNotNull(fragment.findPreference<SwitchPreferenceCompat>("show"))
        val app = shadowOf(RuntimeEnvironment.getApplication())

        // The first click must turn the switch off, so the ongoing notification has to be enabled
        // when the test starts.
        show.performClick()
        assertFalse(NotificationOptions.isOngoingEnabled())
        // the services started so far are passed over
        while (app.nextStartedService != null) continue
        show.performClick()
        assertTrue(NotificationOptions.isOngoingEnabled())
        // The queue was drained after the first click, so the next started service left in it
        // comes from the second click.
        assertEquals(OngoingNotificationService::class.java.name, app.nextStartedService?.component?.className)
    }
}
