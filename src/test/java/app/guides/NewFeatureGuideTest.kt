/*
 * Starts the real main screen, takes the startup-tutorials runner from its window and hands it an
 * OpenAnyLandscapePromo to start. The promo's onFinish listener records which tutorial ended. A
 * tap on the dialog's OK button must then close the dialog and report this same promo as finished.
 */
package app.guides

import android.view.View
import app.tutorial.Tutorial
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.StartsApp
import stubs.mainFragment
import stubs.startMainScreen
import stubs.tap
import stubs.waitUntil
import yo.app.R
import yo.host.YoWindowApplication

/**
 * A new-feature promo started by the main screen's guides: a finger on its dialog's button
 * closes the dialog and ends the guide.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
@Category(StartsApp::class)
class NewFeatureGuideTest {
    @Test
    fun thePromosButtonEndsTheGuide() {
        val controller = startMainScreen()
        // The promo is started through the main window's own runner, so it runs among the screen's
        // guides.
        val guides = mainFragment(controller)!!.appWindow.startupTutorials
        val promo = OpenAnyLandscapePromo(guides)
        promo.launchOnStart = true
        var ended: Tutorial? = null
        // The listener keeps the tutorial it receives, so the final assertSame proves the promo
        // itself ended and not some other guide.
        promo.onFinish.add { ended = it }
        guides.startGuide(promo)
        val dialog = ShadowDialog.getLatestDialog()
        tap(dialog.findViewById<View>(R.id.ok_button))
        // The dialog's closing is waited for rather than assumed to happen during the tap.
        waitUntil { !dialog.isShowing }
        assertSame(promo, ended)
    }
}
