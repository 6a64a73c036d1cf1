package yo.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
 * opens the store's page from the main screen; the detailed report names
 * the landscape on show; the app update's result reaches its session.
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
        // The detailed report (code 5) names the landscape on show, after the device lines.
        mainFragment(controller)!!.openSettings()
        main.receiveResult(main.nextStartedActivityForResult.intent, 5, null)
        shadowOf(Looper.getMainLooper()).idle()
        val mail = main.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val landscape = mainFragment(controller)!!.appWindow.glView.landscapeHost.landscape.requireInfo().id
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("\n\n\n$landscape"))
        // The app update's result (request 18, to the activity) ends its session: a cancelled flow is an error.
        var errors = 0
        mainFragment(controller)!!.appUpdateController!!.startUpdateSession(0) { errors++ }
        main.callOnActivityResult(18, Activity.RESULT_CANCELED, null)
        assertEquals(1, errors)
        controller.pause().stop().destroy()
    }
}
