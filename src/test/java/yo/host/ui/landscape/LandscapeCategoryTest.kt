package yo.host.ui.landscape

import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StartsApp
import stubs.openLandscapeOrganizer
import stubs.pumpUntil
import stubs.shownText
import stubs.startMainScreen
import stubs.tap
import stubs.viewTree
import yo.app.R
import yo.host.YoWindowApplication

/**
 * A category's page in the main screen's organizer (the real application and MainActivity
 * against the weather server's stand-in): a finger on a category's header opens its page over the
 * organizer with all its landscapes, and the page's back arrow closes it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w411dp-h891dp")
@Category(StartsApp::class)
class LandscapeCategoryTest {
    @Test
    fun headerOpensTheCategoryPageAndBackClosesIt() {
        val controller = startMainScreen()
        val organizer = openLandscapeOrganizer(controller, "Town")
        tap(checkNotNull(shownText(organizer.requireView(), "Live landscapes")).parent as View)
        fun page() = organizer.childFragmentManager.findFragmentById(R.id.landscape_categories_fragment)
        pumpUntil { page()?.view?.let { shownText(it, "Pagoda") } != null }
        assertEquals("Live landscapes", controller.get().supportActionBar!!.title)

        val toolbar = checkNotNull(page()).requireView().findViewById<Toolbar>(R.id.toolbar)
        tap(viewTree(toolbar).filterIsInstance<ImageButton>().first())
        assertNull(page())
        assertNotNull(shownText(organizer.requireView(), "Town"))
    }
}
