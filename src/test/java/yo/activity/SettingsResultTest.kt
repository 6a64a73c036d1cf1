package yo.activity

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StartsApp
import stubs.mainFragment
import stubs.pumpUntil
import stubs.startMainScreen
import yo.host.YoWindowApplication
import yo.host.ui.options.SettingsActivity

/**
 * An action the settings leave to the main screen runs there once they finish: their Rate item
 * opens the store's page from the main screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
@Category(StartsApp::class)
class SettingsResultTest {
    @Test
    fun settingsRateRunsOnMainScreen() {
        val controller = startMainScreen()
        mainFragment(controller)!!.openSettings()
        val main = shadowOf(controller.get())
        val started = main.nextStartedActivityForResult
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, started.intent).setup().get()
        pumpUntil { settings.isReady && settings.currentFragment != null }
        val fragment = settings.currentFragment as SettingsActivity.SettingsFragment
        // What the Rate item's click runs.
        fragment.onPreferenceClick(checkNotNull(fragment.findPreference("rate")))
        main.receiveResult(started.intent, shadowOf(settings).resultCode, null)
        shadowOf(Looper.getMainLooper()).idle()
        val intent = main.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market", intent.data?.scheme)
        controller.pause().stop().destroy()
    }
}
