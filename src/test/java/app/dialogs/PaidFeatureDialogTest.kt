/*
 * Hosts a plain Fragment in a Robolectric FragmentActivity, shows PaidFeatureDialog instances from
 * it with rewards off, and presses their buttons through the dialog window's views. Started
 * activities are read from the activity's shadow. The second test checks that Try runs the open
 * callback and closes the dialog, and that Not now runs dismissAction and the pending result
 * exactly once while no activity starts.
 */
package app.dialogs

import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.debug2.Localizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.app.R

/**
 * The paid feature dialog: its purchase button opens the full version offer on the feature's
 * page, a trial's Try opens the feature, and "Not now" cancels it, which the promos wait for.
 */
@RunWith(RobolectricTestRunner::class)
class PaidFeatureDialogTest {
    private lateinit var activity: FragmentActivity
    private lateinit var fragment: Fragment

    @Before
    fun setUp() {
        // Both locales are fixed to English so the dialog's strings come from one known locale.
        Localizer.systemLocale = "en"
        Localizer.locale = "en"
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        fragment = Fragment()
        // commitNow adds the fragment synchronously, so it is already attached when a test builds
        // a dialog on it.
        activity.supportFragmentManager.beginTransaction().add(fragment, "host").commitNow()
    }

    private fun show(dialog: PaidFeatureDialog, onOpen: () -> Unit = {}): View {
        // Every dialog in these tests is shown with rewards off.
        dialog.rewardEnabled = false
        dialog.show(onOpen)
        // Idles the main looper so any work that show posted has run before the window's decor
        // view is read.
        shadowOf(Looper.getMainLooper()).idle()
        return dialog.dialog.window!!.decorView
    }

    @Test
    fun purchaseButtonOpensTheOfferOnTheFeaturePage() {
        val view = show(PaidFeatureDialog(fragment, "Radar", "Rain on the map", 2))
        view.findViewById<View>(R.id.add_button).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("yo.lib.mp.ui.ACTION_SHOW_FULL_VERSION_OFFER", intent.action)
        // The page index given to the constructor, 2, arrives as the pageIndex extra; the -1
        // default would mean the extra was missing.
        assertEquals(2, intent.getIntExtra("pageIndex", -1))
    }

    @Test
    fun trialTryOpensTheFeatureAndNotNowCancels() {
        var opened = false
        val trial = PaidFeatureDialog(fragment, "Radar", null, 2)
        // Three trial days are set before show, so the view read next has the Try button.
        trial.trialDaysLeft = 3
        val view = show(trial) { opened = true }
        view.findViewById<View>(R.id.try_button).performClick()
        assertTrue(opened)
        // Try both runs the open callback and closes the dialog.
        assertFalse(trial.dialog.isShowing)

        var dismissed = false
        var results = 0
        val declined = PaidFeatureDialog(fragment, "Radar", null, 2)
        declined.dismissAction = Runnable { dismissed = true }
        declined.pendingResult.add { results++ }
        show(declined).findViewById<View>(R.id.not_now).performClick()
        // Idled again so the work posted by the dismissal has run before its effects are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dismissed)
        assertEquals(1, results)
        // Nothing took from the started-activity queue after Try, so an empty queue here also
        // shows that Try started no activity.
        assertFalse(shadowOf(activity).nextStartedActivity != null)
    }
}
