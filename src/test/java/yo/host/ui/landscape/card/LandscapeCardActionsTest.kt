package yo.host.ui.landscape.card

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.FolderDocumentsProvider
import stubs.StartsApp
import stubs.makePhotoLandscape
import stubs.myLandscapes
import stubs.nextRequest
import stubs.openMyLandscapes
import stubs.pumpUntil
import stubs.shownText
import stubs.startMainScreen
import stubs.tap
import stubs.tapForDialog
import stubs.tapForMenu
import stubs.viewTree
import yo.host.YoWindowApplication
import yo.valdero.activity.ValdeRoActivity

/**
 * The card of a photo landscape, from the app's start (My landscapes, a finger on the landscape):
 * each of its edit actions opens the photo editor on that action's own screen; Properties, whose
 * screen the editor does not have, closes it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w411dp-h891dp")
@Category(StartsApp::class)
class LandscapeCardActionsTest {
    @Test
    fun eachEditActionOpensItsOwnScreen() {
        FolderDocumentsProvider.install()
        val controller = startMainScreen()
        makePhotoLandscape(controller)
        tap(myLandscapes(openMyLandscapes(controller), 1).getChildAt(0))
        val request = nextRequest(controller.get())
        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, Intent(request.intent)).setup().get()

        // the screen the editor shows for the card's request, and the editor closed again
        fun openedScreen(): Pair<String?, CharSequence?> {
            val intent = nextRequest(card).intent
            val editor = Robolectric.buildActivity(ValdeRoActivity::class.java, Intent(intent)).setup()
            val title = if (editor.get().isFinishing) null else editor.get().supportActionBar?.title
            editor.pause().stop().destroy()
            return intent.getStringExtra("EXTRA_SCREEN") to title
        }
        fun overflow() = viewTree(card.window.decorView).first { it.javaClass.simpleName == "OverflowMenuButton" && it.isShown }
        for ((action, screen) in listOf("Pan and Crop" to ("crop" to "Pan and Crop"), "Horizon Level" to ("horizon_level" to "Horizon Level"), "Properties" to ("properties" to null))) {
            tap(shownText(tapForMenu(overflow()), action)!!)
            assertEquals(screen, openedScreen())
        }
        // Erase the sky: the sky inference cut the sky, so the user chooses how to change it
        for ((choice, screen) in listOf("Cut the sky yourself" to ("sky_editor" to "Erase the sky"), "Sky edge" to ("outline" to "Edit Landscape"))) {
            val dialog = tapForDialog(viewTree(card.window.decorView).first { it.contentDescription == "Erase the sky" && it.isShown })
            tap(shownText(dialog.window!!.decorView, choice)!!)
            assertEquals(screen, openedScreen())
        }
    }
}
