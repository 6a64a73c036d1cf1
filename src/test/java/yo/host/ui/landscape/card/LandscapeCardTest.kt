package yo.host.ui.landscape.card

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity
import stubs.StartsApp
import stubs.mainFragment
import stubs.openLandscapeOrganizer
import stubs.pumpUntil
import stubs.shownText
import stubs.startMainScreen
import stubs.tap
import yo.activity.MainActivity
import yo.app.R
import yo.host.YoWindowApplication

/**
 * Opens the card of the landscape [name] as a user does from the main screen: a finger on the
 * landscape button, then on the landscape in the organizer. Gives back the card's request and the
 * card's activity.
 */
fun openLandscapeCard(controller: ActivityController<MainActivity>, name: String): Pair<ShadowActivity.IntentForResult, LandscapeCardActivity> {
    val organizer = openLandscapeOrganizer(controller, name)
    tap(checkNotNull(shownText(organizer.requireView(), name)))
    pumpUntil { shadowOf(controller.get()).peekNextStartedActivityForResult() != null }
    val request = shadowOf(controller.get()).nextStartedActivityForResult
    assertEquals(LandscapeCardActivity::class.java.name, request.intent.component?.className)
    return request to Robolectric.buildActivity(LandscapeCardActivity::class.java, Intent(request.intent)).setup().get()
}

/**
 * The landscape card as the organizer opens it from the main screen (the real application and
 * MainActivity against the weather server's stand-in): a tap on a landscape opens its card, and a
 * tap on the card's cover (its select) shows that landscape on the main screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w411dp-h891dp")
@Category(StartsApp::class)
class LandscapeCardTest {
    @Test
    fun cardsSelectShowsTheLandscapeOnTheMainScreen() {
        val controller = startMainScreen()
        val window = mainFragment(controller)!!.appWindow
        val (request, card) = openLandscapeCard(controller, "Town")
        assertEquals("Town", card.supportActionBar?.title)

        tap(card.findViewById(R.id.card_fragment))
        pumpUntil { card.isFinishing }
        shadowOf(controller.get()).receiveResult(request.intent, shadowOf(card).resultCode, shadowOf(card).resultIntent)
        pumpUntil { window.glView.landscapeHost.landscape.getInfo()?.id == "com.yowindow.town" }
        assertTrue(mainFragment(controller)!!.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)!!.isHidden)
    }
}
