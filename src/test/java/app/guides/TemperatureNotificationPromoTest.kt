/*
 * Builds the promo's dialog twice on one themed context and records its offer state after each
 * dismissal. The first dialog is closed untouched, which proves that the reminder box starts
 * ticked. The second is closed after unticking the box. Both dismissals update the same offer id,
 * so the second result builds on the first.
 */
package app.guides

import android.os.Looper
import android.view.ContextThemeWrapper
import android.widget.CheckBox
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.loadModel
import yo.app.R
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings

/**
 * The temperature notification promo's offer schedule: closing its dialog with "Remind Me Later"
 * ticked moves the next offer on by the current wait and doubles the wait; closing it unticked
 * stops the offer (-1).
 */
@RunWith(RobolectricTestRunner::class)
class TemperatureNotificationPromoTest {

    @Test
    fun theReminderPostponesAndDoublesTheWaitAndUntickedStopsTheOffer() {
        loadModel()
        // The AppCompat alert theme is required for the dialog builder to inflate its views on a
        // plain application context.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat_Light_Dialog_Alert)
        val id = "temperatureNotificationMissing"
        // A wait of 5 makes the arithmetic plain: next offer = sessions + 5, and the new wait = 5
        // × 2 = 10.
        GeneralOptions.setOfferLaunchDelta(id, 5)
        // The session count is read before the dismissal because the next offer count is computed
        // from it.
        val sessions = GeneralSettings.getActivitySessionCount()
        // This counter is shared by both dialogs, so it reads 1 after the first dismissal and 2
        // after the second.
        var dismissed = 0

        val reminded = TemperatureNotificationPromo.createBuilder(context) { dismissed++ }.create()
        reminded.show()
        reminded.dismiss()
        // Idling the main looper runs the dismiss listener, and with it the schedule update,
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, dismissed)
        assertEquals(sessions + 5, GeneralOptions.getNextOfferLaunchCount(id))
        assertEquals(10L, GeneralOptions.getOfferLaunchDelta(id))

        val declined = TemperatureNotificationPromo.createBuilder(context) { dismissed++ }.create()
        declined.show()
        declined.findViewById<CheckBox>(R.id.alert_checkbox)!!.isChecked = false
        declined.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, dismissed)
        // -1 replaces the session-based count, so no later session reaches the next offer.
        assertEquals(-1L, GeneralOptions.getNextOfferLaunchCount(id))
    }
}
