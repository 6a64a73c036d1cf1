package purchase

import android.app.Activity
import app.activity2.WeatherIntents

/**
 * Opens the full version offer, on the page of the feature that asked for it.
 */
object FullVersionLauncher {
    @JvmStatic
    fun open(activity: Activity, featureId: Int) {
        activity.startActivity(WeatherIntents.fullVersionOffer(activity, featureId, false, false))
    }

    /**
     * Opens the offer in its sale mode, at its first page; a reminder is the offer shown again
     * after it was declined.
     */
    @JvmStatic
    fun openSale(activity: Activity, reminder: Boolean) {
        activity.startActivity(WeatherIntents.fullVersionOffer(activity, 0, true, reminder))
    }
}
