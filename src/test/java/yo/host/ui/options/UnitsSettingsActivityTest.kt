package yo.host.ui.options

import android.os.Looper
import androidx.preference.ListPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StartsApp
import stubs.startProviders
import stubs.pumpUntil
import units.UnitManager
import yo.host.YoWindowApplication

/**
 * The units screen, opened as the settings open it: a temperature unit picked in its list is the
 * app's temperature unit (in the custom unit system) once the screen is left.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class)
class UnitsSettingsActivityTest {
    @Test
    fun unitPickedBecomesTheAppsUnit() {
        startProviders()
        val controller = Robolectric.buildActivity(UnitsSettingsActivity::class.java).setup()
        val activity = controller.get()
        pumpUntil { activity.isReady && activity.currentFragment != null }
        shadowOf(Looper.getMainLooper()).idle()

        val fragment = activity.currentFragment as UnitsSettingsActivity.UnitsPreferenceFragment
        val temperature = checkNotNull(fragment.findPreference<ListPreference>("temperature"))
        val before = UnitManager.getUnitSystem().getUnit("temperature")
        val picked = temperature.entryValues.map { it.toString() }.first { it != before }
        // what the list's dialog does with the row tapped
        if (temperature.callChangeListener(picked)) temperature.value = picked
        controller.pause().stop()

        assertNotEquals(before, picked)
        assertEquals("custom", UnitManager.getUnitSystem().id)
        assertEquals(picked, UnitManager.getUnitSystem().getUnit("temperature"))
    }
}
