package yo.host.ui.landscape

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StartsApp
import stubs.openLandscapeOrganizer
import stubs.pumpUntil
import stubs.startMainScreen
import stubs.tap
import yo.host.YoWindowApplication

/**
 * The organizer's share of the current landscape (the real application and MainActivity against
 * the weather server's stand-in): a finger on the share button sends the home's landscape (the
 * village) with its cover, and so does the next one.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w411dp-h891dp")
@Category(StartsApp::class)
class LandscapeShareTest {
    @Test
    fun organizersShareSendsTheCoverEachTime() {
        val controller = startMainScreen()
        val organizer = openLandscapeOrganizer(controller, "Town")
        repeat(2) {
            tap(organizer.requireView().findViewById(16))
            pumpUntil { shadowOf(controller.get()).peekNextStartedActivityForResult() != null }
            val chooser = shadowOf(controller.get()).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            val cover = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            val sent = controller.get().contentResolver.openInputStream(cover)!!.use { it.readBytes() }
            assertArrayEquals(controller.get().assets.open("landscape/cover/village.jpg").use { it.readBytes() }, sent)
        }
    }
}
