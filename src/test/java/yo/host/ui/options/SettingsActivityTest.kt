package yo.host.ui.options

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StartsApp
import stubs.loadHostModel
import stubs.pumpUntil
import stubs.startProviders
import yo.host.YoWindowApplication
import yo.lib.mp.model.options.SoundOptions

/**
 * The settings screen, opened as the main screen's menu opens it: the sound volume it shows is the
 * stored one, and leaving the screen untouched stores it unchanged.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class)
class SettingsActivityTest {
    @Test
    fun volumeKeepsItsValueThroughTheScreen() {
        startProviders()
        loadHostModel()
        SoundOptions.volume = 0.53f
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        pumpUntil { controller.get().isReady && controller.get().currentFragment != null }
        controller.pause()
        assertEquals(0.53f, SoundOptions.volume, 0f)
    }
}
